package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing artist decodes as null.
 */
@Serializable
data class ArtistDetailData(
    val artist: Artist? = null,
)
