package dev.brivanix.lazer

import androidx.compose.animation.core.Animatable

/**
 * The motion of the lyric lines while the sheet follows playback; a drag holds it through
 * holdSheetForSelection.
 */
internal class LyricLineMotionField
{
    /** The sheet's scroll while it follows playback: it moves to the centre of each new active line. */
    val scroll = Animatable(0f)

    /** The active line the motion last went to, or where it was held; -1 before the first, which jumps there. */
    var activeIndex = -1
}
