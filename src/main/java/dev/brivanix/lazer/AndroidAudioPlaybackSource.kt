package dev.brivanix.lazer

/**
 * Where the service reads a track from: a local URI as it is, or a gateway song whose stream URL
 * must be resolved first.
 */
sealed interface AndroidAudioPlaybackSource {
    data class LocalUri(val uri: String) : AndroidAudioPlaybackSource

    data class GatewaySong(val trackId: Long) : AndroidAudioPlaybackSource
}

fun androidAudioPlaybackSource(track: LazerTrack): AndroidAudioPlaybackSource =
    when (val source = track.source) {
        is LazerTrackSource.LocalFile -> AndroidAudioPlaybackSource.LocalUri(source.uri)
        LazerTrackSource.GatewaySong -> AndroidAudioPlaybackSource.GatewaySong(track.id)
    }
