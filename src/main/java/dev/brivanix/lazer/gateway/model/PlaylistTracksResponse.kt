package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * One page of a playlist's songs; a missing songs field decodes as an empty page.
 */
@Serializable
data class PlaylistTracksResponse(
    val code: Int = 0,
    val songs: List<Song> = emptyList(),
)
