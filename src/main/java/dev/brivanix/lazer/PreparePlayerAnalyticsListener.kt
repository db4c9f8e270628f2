/*
 * Records the audio renderer's input format into the shared playback state whenever the player
 * created for one load generation reports a new format. Nothing is written once a newer load,
 * another player or another track has taken over.
 */
package dev.brivanix.lazer

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

@OptIn(markerClass = [UnstableApi::class])
internal class PreparePlayerAnalyticsListener(
    private val generation: Long,
    private val service: AndroidPlaybackService,
    private val newPlayer: ExoPlayer,
    private val track: LazerTrack,
) : AnalyticsListener {
    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Skips events from a player that has been replaced or from an older load.
        if (generation != service.loadingGeneration || service.player !== newPlayer) return
        LazerPlaybackStateStore.update { state ->
            if (generation != service.loadingGeneration || state.track?.id != track.id) {
                state
            } else {
                state.copy(
                    audioRendererInputFormat = PlaybackAudioRendererInputFormatSnapshot(
                        sampleRate = format.sampleRate.takeIf { it > 0 },
                        encoding = media3PcmEncodingLabel(format.pcmEncoding),
                        channelCount = format.channelCount.takeIf { it > 0 },
                        mimeType = format.sampleMimeType?.takeIf(String::isNotBlank),
                    ),
                )
            }
        }
    }
}
