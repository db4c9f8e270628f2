/*
 * Builds the item content for a static queue list: the factory captures the list, current index
 * and play state once, and each row draws QueueRowBody.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class StaticQueueListRow(
    private val items: List<LazerTrack>,
    private val currentIndex: Int,
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        QueueRowBody(
            index = index,
            track = items[index],
            isCurrent = index == currentIndex,
            isPlaying = isPlaying,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** The rows, for the room queue in LazerPlayerScreens.kt. */
internal fun staticQueueListRow(
    items: List<LazerTrack>,
    currentIndex: Int,
    isPlaying: Boolean,
): @Composable LazyItemScope.(Int) -> Unit {
    val row = StaticQueueListRow(items, currentIndex, isPlaying)
    // The lambda passes its LazyItemScope receiver and index to the row, and only the row at
    // currentIndex is marked current.
    return { index -> row(this, index) }
}
