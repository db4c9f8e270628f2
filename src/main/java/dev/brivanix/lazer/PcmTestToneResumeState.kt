package dev.brivanix.lazer

/**
 * The music a test tone interrupted: its track, position and whether it was playing. A null track
 * means nothing was loaded.
 */
data class PcmTestToneResumeState(
    val track: LazerTrack?,
    val positionMillis: Long,
    val wasPlaying: Boolean,
)
