/*
 * Turns a track into a playable URL and hands it to the service's player preparation. Local URIs
 * are used directly, while gateway songs are resolved through the service, with any failure
 * logged. A blank or missing URL publishes an unplayable error instead.
 */
package dev.brivanix.lazer

import android.util.Log

internal class ResolveAndPlay(
    private val track: LazerTrack,
    private val generation: Long,
    private val service: AndroidPlaybackService,
    private val startPositionMillis: Long,
) {
    suspend fun resolveAndPlay() {
        val source = androidAudioPlaybackSource(track)
        val stream = when (source) {
            is AndroidAudioPlaybackSource.LocalUri -> null
            is AndroidAudioPlaybackSource.GatewaySong -> {
                val resolved = runCatching { service.resolveStreamUrl(source.trackId) }
                resolved.exceptionOrNull()?.let { throwable ->
                    Log.e("LazerPlayback", "Gateway failed to resolve audio URL for ${source.trackId}", throwable)
                }
                resolved.getOrNull()
            }
        }
        // Resolution may suspend; if another load started meanwhile, this result is dropped before
        // any state is touched.
        if (generation != service.loadingGeneration) return
        val streamUrl = when (source) {
            is AndroidAudioPlaybackSource.LocalUri -> source.uri.takeIf(String::isNotBlank)
            is AndroidAudioPlaybackSource.GatewaySong -> stream?.url
        }
        if (streamUrl == null) {
            service.publishError(tr("status.track_unplayable"))
            return
        }
        // For local URIs the stream is null, so any previous source info is cleared.
        LazerPlaybackStateStore.update(LazerPlaybackStateStore.snapshot.value.copy(source = stream?.source))
        service.preparePlayer(track, streamUrl, generation, startPositionMillis)
        if (source is AndroidAudioPlaybackSource.GatewaySong) service.prefetchAdjacentStreamUrls()
    }
}
