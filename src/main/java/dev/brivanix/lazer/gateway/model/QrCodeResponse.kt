/*
 * Pairs a numeric code, defaulting to 0, with nested QrCodeData that stays null when absent.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class QrCodeResponse(
    val code: Int = 0,
    val data: QrCodeData? = null,
)
