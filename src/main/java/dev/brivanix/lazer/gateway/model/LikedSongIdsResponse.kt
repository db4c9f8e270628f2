/*
 * Serializable response pairing a numeric code with liked song IDs, which default to empty when
 * absent.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class LikedSongIdsResponse(
    val code: Int = 0,
    val ids: List<Long> = emptyList()
)
