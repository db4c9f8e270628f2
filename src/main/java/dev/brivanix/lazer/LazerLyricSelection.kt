/*
 * Keeps the lyric copy selection as an immutable anchor and focus pair inside Compose state, so
 * assigning a new pair recomposes its readers. A selection changes only by being replaced;
 * extendTo moves the focus, never the anchor.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The lyric lines picked for copying. dragArmedAt is when the selection was last armed; a drag that
 * starts soon after it extends the selection instead of scrolling.
 */
internal class LazerLyricSelection {
    var state by mutableStateOf(LazerLyricSelectionState())
    var dragArmedAt = 0L
}

/**
 * The rows from anchor to focus are selected, in either direction; anchor -1 selects nothing.
 */
internal data class LazerLyricSelectionState(val anchor: Int = -1, val focus: Int = -1) {
    /**
     * Only the anchor decides activity: anchor 5 with focus 2 is active and selects rows 2..5.
     */
    val isActive: Boolean get() = anchor >= 0

    /** The selected row indices, lowest first; empty when nothing is selected. */
    val rows: IntRange get() = if (isActive) minOf(anchor, focus)..maxOf(anchor, focus) else IntRange.EMPTY

    /**
     * Moves the focus to target. A row without a selection key, or an inactive selection, leaves the
     * state as it was.
     */
    fun extendTo(keys: List<String>, target: Int): LazerLyricSelectionState =
        if (isActive && keys.getOrNull(target) != null) copy(focus = target) else this
}
