package dev.brivanix.lazer

/**
 * What the player shows: the current track, its play state and position. progress is the played
 * fraction of the track, 0 to 1. Defaults mean nothing is loaded.
 */
data class LazerPlaybackSnapshot(
    val track: LazerTrack? = null,
    val isPlaying: Boolean = false,
    val isPreparing: Boolean = false,
    val positionMillis: Long = 0L,
    val progress: Float = 0f,
    val source: PlaybackSourceSnapshot? = null,
    val audioRendererInputFormat: PlaybackAudioRendererInputFormatSnapshot? = null,
)
