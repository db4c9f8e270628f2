/*
 * Applies a fetched artwork bitmap to the playback session and foreground notification. It does so
 * only while its artwork generation is still the service's current one and the playing track is
 * unchanged; a null bitmap changes nothing.
 */
package dev.brivanix.lazer

import android.graphics.Bitmap

internal class ArtworkSessionUpdate(
    private val generation: Long,
    private val service: AndroidPlaybackService,
    private val track: LazerTrack,
    private val bitmap: Bitmap?,
) {
    fun applyArtwork() {
        val playbackState = LazerPlaybackStateStore.snapshot.value
        // Drops results that arrive after a newer artwork request or a track change, so stale art
        // never replaces the current track's.
        if (generation != service.artworkGeneration || playbackState.track?.id != track.id) return
        bitmap?.let { resolved ->
            service.artworkBitmap = resolved
            service.updateSession(
                track,
                playbackState.isPlaying,
                playbackState.positionMillis,
                playbackState.isPreparing,
            )
            service.ensureForeground(track, playbackState.isPreparing)
        }
    }
}
