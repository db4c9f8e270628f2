/*
 * Serializable reply pairing an integer code with an optional SearchResult; absent fields decode
 * to 0 and null.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val code: Int = 0,
    val result: SearchResult? = null,
)
