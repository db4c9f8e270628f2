package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * Either part may be missing: a session can carry an account without a profile.
 */
@Serializable
data class LoginStatusData(
    val profile: UserProfile? = null,
    val account: UserAccount? = null,
)
