/*
 * Draws one home-page row by index, marks it selected when its id equals a non-null currentId, and
 * plays only that track.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HomePageItemContent(
        private val items: List<LazerTrack>,
        private val currentId: Long?,
        private val onPlay: (LazerTrack) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val selected = currentId != null && track.id == currentId
        // Reused across recompositions until onPlay or track changes.
        val play = remember(onPlay, track) { HomePageTrackPlay(onPlay, track) }
        TrackRow(track, selected, play)
    }
}
