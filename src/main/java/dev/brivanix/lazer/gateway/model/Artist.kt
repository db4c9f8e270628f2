package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * An id of 0 or below means the artist has no page of its own.
 */
@Serializable
data class Artist(
    val id: Long = 0,
    val name: String = "",
    val picUrl: String? = null,
)
