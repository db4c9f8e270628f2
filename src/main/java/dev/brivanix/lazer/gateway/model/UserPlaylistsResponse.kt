package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * One page of a user's playlists; more is false on the last page.
 */
@Serializable
data class UserPlaylistsResponse(
    val code: Int = 0,
    val more: Boolean = false,
    val playlist: List<Playlist> = emptyList(),
)
