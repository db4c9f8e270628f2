/*
 * Carries one unikey string, which falls back to empty when the decoded input lacks it.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class QrKeyData(
    val unikey: String = "",
)
