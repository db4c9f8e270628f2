/*
 * Follows one ExoPlayer load through buffering, ready and ended, updating the service and the
 * shared playback state. Every callback first checks that its generation and player are still
 * current, so listeners left on replaced players do nothing. The ready setup runs once per
 * generation, and playing and position events publish state only after that setup.
 */
package dev.brivanix.lazer

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

@OptIn(markerClass = [UnstableApi::class])
internal class PreparePlayerListener(
    private val generation: Long,
    private val service: AndroidPlaybackService,
    private val newPlayer: ExoPlayer,
    private val track: LazerTrack,
    private val startPositionMillis: Long,
) : Player.Listener {
    private fun isCurrent(): Boolean =
        generation == service.loadingGeneration && service.player === newPlayer

    override fun onPlaybackStateChanged(state: Int) {
        if (!isCurrent()) return
        when (state) {
            Player.STATE_BUFFERING -> service.publishBufferedFraction(newPlayer, track)
            Player.STATE_READY -> {
                service.publishBufferedFraction(newPlayer, track)
                // READY can be reported again after a seek or rebuffer; preparedGeneration makes
                // the one-time setup below run once per load.
                if (service.preparedGeneration == generation) return
                service.preparedGeneration = generation
                LazerPlaybackStateStore.snapshot.value.source?.let { value ->
                    LazerPlaybackStateStore.update(
                        LazerPlaybackStateStore.snapshot.value.copy(
                            source = value.copy(status = PlaybackSourceStatus.Prepared),
                        ),
                    )
                }
                service.releasePreparationWakeLock(generation)
                // Point audio level capture at the ready player's session.
                service.retargetAudioLevelCapture(newPlayer.audioSessionId)
                // Clamps the start to the track: with a duration of 180000, a request of 200000
                // becomes 180000. A negative (unknown) duration makes the request its own upper
                // bound.
                val safeStartPositionMillis = startPositionMillis.coerceIn(
                    minimumValue = 0L,
                    maximumValue = newPlayer.duration.takeIf { it >= 0L } ?: startPositionMillis,
                )
                if (safeStartPositionMillis > 0L) newPlayer.seekTo(safeStartPositionMillis)
                if (service.requestedPlayWhenReady) {
                    // Without audio focus the player stays paused and an error is published, and
                    // the state and foreground updates below are skipped.
                    if (!service.requestAudioFocus()) {
                        service.publishError(service.audioFocusFailureMessage())
                        return
                    }
                    newPlayer.play()
                }
                service.publishCurrentState(isPreparing = false, isPlaying = newPlayer.isPlaying)
                service.ensureForeground(track, isPreparing = false)
                // Removing first keeps at most one pending progress reporter, which is reposted
                // only while the player is playing.
                service.handler.removeCallbacks(service.progressReporter)
                if (newPlayer.isPlaying) service.handler.post(service.progressReporter)
            }
            Player.STATE_ENDED -> {
                // Stops a repeated ENDED report for the same load from calling playOnCompletion
                // twice.
                if (service.completedGeneration == generation) return
                service.completedGeneration = generation
                service.playOnCompletion()
            }
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        // Events before the ready setup are ignored, so no playing state is published before the
        // seek and focus request have happened.
        if (!isCurrent() || service.preparedGeneration != generation) return
        service.publishCurrentState(isPreparing = false, isPlaying = playing)
        service.handler.removeCallbacks(service.progressReporter)
        if (playing) service.handler.post(service.progressReporter)
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (!isCurrent() || service.preparedGeneration != generation) return
        service.publishCurrentState(isPreparing = false, isPlaying = newPlayer.isPlaying)
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("LazerPlayback", "Media3 failed for ${track.id}: code=${error.errorCodeName}")
        if (isCurrent()) service.publishError(tr("status.track_unplayable"))
    }
}
