/*
 * Serializable response pairing an integer code with recommended playlists, empty by default.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyPlaylistsResponse(
    val code: Int = 0,
    val recommend: List<Playlist> = emptyList(),
)
