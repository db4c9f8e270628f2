package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for a lazy list of local tracks. Each row's click action is built over
 * visibleLocalTracks.
 */
class LibraryLocalTrackRowItem4(
    private val items: List<*>,
    private val currentId: Long?,
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val visibleLocalTracks: List<LazerTrack>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if an item is not a LazerTrack.
        val track = items[index] as LazerTrack
        val isCurrent = track.id == currentId
        // The action is rebuilt when onPlay, the visible list or the track changes, so a click
        // always sees the current list.
        val onClick = remember(onPlay, visibleLocalTracks, track) { PlayLocalTrackAction(onPlay, visibleLocalTracks, track) }
        TrackRow(track, isCurrent, onClick)
    }
}
