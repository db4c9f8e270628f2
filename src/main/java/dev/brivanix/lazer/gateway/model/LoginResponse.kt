package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * failureMessage is the service's "message", explaining a rejected login; it is null on success.
 */
@Serializable
data class LoginResponse(
    val code: Int = 0,
    val profile: UserProfile? = null,
    @SerialName("message")
    val failureMessage: String? = null,
)
