/*
 * Pairs a track id with a saved playback position in milliseconds.
 */
package dev.brivanix.lazer

data class AndroidSavedPlaybackPosition(
    val trackId: Long,
    val positionMillis: Long,
)
