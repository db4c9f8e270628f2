package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * Absent fields take their defaults, so a userId of 0 means no user.
 */
@Serializable
data class UserProfile(
    val userId: Long = 0,
    val nickname: String = "",
    val avatarUrl: String? = null,
)
