package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every listen-together call answers with this; data differs per call and is read by the helpers
 * in ListenTogether.kt.
 */
@Serializable
data class ListenTogetherResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: JsonObject? = null,
)
