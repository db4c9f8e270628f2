/*
 * Serializable holder for one optional location string, which is null when absent.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentIpLocation(
    val location: String? = null,
)
