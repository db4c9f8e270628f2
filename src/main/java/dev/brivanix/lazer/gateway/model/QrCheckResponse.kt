package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * code is 800 expired, 801 waiting for scan, 802 waiting for confirmation, 803 authorized.
 */
@Serializable
data class QrCheckResponse(
    val code: Int = 0,
)
