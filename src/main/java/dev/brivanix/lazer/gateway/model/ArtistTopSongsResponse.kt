package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing songs field decodes as an empty list.
 */
@Serializable
data class ArtistTopSongsResponse(
    val code: Int = 0,
    val songs: List<Song> = emptyList(),
)
