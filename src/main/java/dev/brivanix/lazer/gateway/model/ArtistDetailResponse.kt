/*
 * Decoded artist-detail reply; missing fields give code 0 and null data.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class ArtistDetailResponse(
    val code: Int = 0,
    val data: ArtistDetailData? = null,
)
