package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for a lazy list of tracks: each entry becomes a TrackRow whose click plays that
 * track.
 */
class LibraryTrackRowItem12(
    private val items: List<*>,
    private val currentId: Long?,
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val controller: LazerGatewayController
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if the list holds anything other than a LazerTrack.
        val track = items[index] as LazerTrack
        val isCurrent = track.id == currentId
        // Builds a new click action on first composition, and again whenever onPlay, the
        // controller or the track changes.
        val onClick = remember(onPlay, controller, track) { PlayHomeTrackAction(onPlay, controller, track) }
        TrackRow(track, isCurrent, onClick)
    }
}
