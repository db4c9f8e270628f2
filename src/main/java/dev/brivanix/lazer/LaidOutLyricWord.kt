/*
 * Holds a timed lyric word, its index and its layout bounds.
 */
package dev.brivanix.lazer

import androidx.compose.ui.geometry.Rect

internal data class LaidOutLyricWord(val wordIndex: Int, val word: TimedLyricWord, val bounds: Rect)
