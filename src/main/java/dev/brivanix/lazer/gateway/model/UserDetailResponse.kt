package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * A missing profile decodes as null, meaning the user was not found.
 */
@Serializable
data class UserDetailResponse(
    val code: Int = 0,
    val profile: UserProfile? = null,
)
