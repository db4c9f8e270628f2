/*
 * Wraps copySelectedLyrics as a no-argument callback: the constructor captures lines, selection,
 * scope, clipboard and tap feedback, and each invocation passes them through in that same order.
 */
package dev.brivanix.lazer

import androidx.compose.ui.platform.Clipboard

import kotlinx.coroutines.CoroutineScope

/**
 * Copies the selected lyric lines to the clipboard.
 */
internal class CopySelectedLyricsAction(
    private val displayLines: List<TimedLyricLine?>,
    private val selection: LazerLyricSelection,
    private val selectionScope: CoroutineScope,
    private val clipboard: Clipboard,
    private val answerTap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        copySelectedLyrics(displayLines, selection, selectionScope, clipboard, answerTap)
    }
}
