package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing id decodes as 0, which callers treat as no account.
 */
@Serializable
data class UserAccount(
    val id: Long = 0,
)
