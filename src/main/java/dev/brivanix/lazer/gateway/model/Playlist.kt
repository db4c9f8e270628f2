package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * specialType 5 marks the user's liked-songs playlist. Optional fields decode as null when absent.
 */
@Serializable
data class Playlist(
    val id: Long = 0,
    val name: String = "",
    val creator: UserProfile? = null,
    val description: String? = null,
    val coverImgUrl: String? = null,
    val picUrl: String? = null,
    val trackCount: Int? = null,
    val specialType: Int? = null,
)
