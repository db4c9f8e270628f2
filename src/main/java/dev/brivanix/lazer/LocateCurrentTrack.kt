/*
 * Animates the list to the index plus two, so index 5 scrolls to item 7.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun locateCurrentTrack(
    listState: LazyListState,
    currentTrackIndex: Int
) {
    listState.animateScrollToItem(currentTrackIndex + 2)
}
