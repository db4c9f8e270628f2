/*
 * Pairs one timed lyric glyph with its laid-out bounding rectangle.
 */
package dev.brivanix.lazer

import androidx.compose.ui.geometry.Rect

data class LaidOutLyricGlyph(val timing: TimedLyricGlyph, val bounds: Rect)
