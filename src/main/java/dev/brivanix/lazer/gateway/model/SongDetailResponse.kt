package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * Ids the service does not know are simply absent from songs.
 */
@Serializable
data class SongDetailResponse(
    val code: Int = 0,
    val songs: List<Song> = emptyList(),
)
