/*
 * Draws one artist-page list row from its index, highlighting the playing track and passing the
 * separate tracks list, along with the tapped track, to onPlay.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ArtistPageItemContent(
        private val items: List<LazerTrack>,
        private val currentId: Long?,
        private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
        private val tracks: List<LazerTrack>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val selected = currentId != null && track.id == currentId
        // Keyed on all three inputs, so a changed list or track rebuilds the handler.
        val play = remember(onPlay, tracks, track) { ArtistPageTrackPlay(onPlay, tracks, track) }
        TrackRow(track, selected, play)
    }
}
