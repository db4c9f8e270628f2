package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * One entry of the room playlist's version vector: how often this user has changed the list.
 */
@Serializable
data class ListenTogetherPlaylistVersion(
    val userId: Long = 0,
    val version: Long = 0,
)
