package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A result without songs decodes as an empty list.
 */
@Serializable
data class SearchResult(
    val songs: List<Song> = emptyList(),
)
