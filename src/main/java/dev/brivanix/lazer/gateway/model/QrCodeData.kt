/*
 * Holds two optional strings, qrurl and qrimg, each left null when the decoded input omits it.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class QrCodeData(
    val qrurl: String? = null,
    val qrimg: String? = null,
)
