/*
 * Holds one song comment as a kotlinx-serializable value; every field has a default, so keys
 * absent from input decode to zero, empty or null.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class SongComment(
    val commentId: Long = 0L,
    val content: String = "",
    val time: Long = 0L,
    val likedCount: Int = 0,
    val liked: Boolean = false,
    val ipLocation: CommentIpLocation? = null,
    val user: CommentUser? = null,
)
