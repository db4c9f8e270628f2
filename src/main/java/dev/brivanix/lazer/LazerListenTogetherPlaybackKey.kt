/*
 * Pairs a nullable track id with a playing flag as one comparable value.
 */
package dev.brivanix.lazer

data class LazerListenTogetherPlaybackKey(
    val trackId: Long?,
    val isPlaying: Boolean,
)
