/*
 * Draws one track row of a playlist detail list and marks the current track.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class StandardPlaylistDetailTrackRow(
    private val items: List<LazerTrack>,
    private val currentId: Long?,
    private val onPlay: (List<LazerTrack>, Int) -> Unit,
    private val onPlaylistTracks: List<LazerTrack>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val track = items[index]
        // A click plays onPlaylistTracks from this track's position; if the track is absent,
        // indexOf gives -1 and playback starts at 0.
        TrackRow(
            track = track,
            isCurrent = track.id == currentId,
            onClick = {
                onPlay(onPlaylistTracks, onPlaylistTracks.indexOf(track).coerceAtLeast(0))
            },
        )
    }
}
