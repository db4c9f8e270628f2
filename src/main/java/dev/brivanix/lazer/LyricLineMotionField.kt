package dev.brivanix.lazer

/**
 * The motion of the lyric lines while the sheet follows playback; a drag holds it through
 * holdSheetForSelection.
 */
internal class LyricLineMotionField
