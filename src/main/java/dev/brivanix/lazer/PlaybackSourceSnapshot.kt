package dev.brivanix.lazer

/**
 * The stream the current track plays from; local files have none.
 */
data class PlaybackSourceSnapshot(
    val status: PlaybackSourceStatus,
)
