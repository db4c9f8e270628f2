package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing picUrl decodes as null, so the song then has no artwork.
 */
@Serializable
data class Album(
    val name: String = "",
    val picUrl: String? = null,
)
