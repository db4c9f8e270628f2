/*
 * Names the phases of a listen-together connection.
 */
package dev.brivanix.lazer

internal enum class LazerListenTogetherConnection {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
