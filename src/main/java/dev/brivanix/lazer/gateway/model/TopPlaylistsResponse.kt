package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing playlists field decodes as an empty list.
 */
@Serializable
data class TopPlaylistsResponse(
    val code: Int = 0,
    val playlists: List<Playlist> = emptyList(),
)
