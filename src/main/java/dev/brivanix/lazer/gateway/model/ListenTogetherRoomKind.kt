/*
 * Distinguishes the two kinds of listen-together room.
 */
package dev.brivanix.lazer.gateway.model

/**
 * Duo is a room for two; Multi is a room for several listeners, created with the current queue.
 */
enum class ListenTogetherRoomKind {
    Duo,
    Multi,
}
