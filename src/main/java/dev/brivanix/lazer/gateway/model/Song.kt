package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * durationMillis stays null when the payload has no duration; translations are alternative titles.
 */
@Serializable
data class Song(
    val id: Long = 0,
    val name: String = "",
    val artists: List<Artist> = emptyList(),
    val album: Album? = null,
    val durationMillis: Long? = null,
    val translations: List<String> = emptyList(),
)
