package dev.brivanix.lazer

/**
 * Two keys are equal only when both the track and the playing flag match. trackId may be null.
 */
private data class LazerListenTogetherPlaybackKey(
    val trackId: Long?,
    val isPlaying: Boolean,
)
