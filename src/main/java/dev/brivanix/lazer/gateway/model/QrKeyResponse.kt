/*
 * Serializable reply pairing an integer code with optional QrKeyData; missing fields decode to 0
 * and null.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class QrKeyResponse(
    val code: Int = 0,
    val data: QrKeyData? = null,
)
