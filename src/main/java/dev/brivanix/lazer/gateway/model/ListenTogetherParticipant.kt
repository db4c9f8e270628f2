/*
 * One listen-together member; avatarUrl defaults to null when absent.
 */
package dev.brivanix.lazer.gateway.model

data class ListenTogetherParticipant(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String? = null
)
