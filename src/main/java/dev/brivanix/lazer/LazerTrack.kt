package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.Artist
import kotlinx.serialization.Serializable

/**
 * One playable track, from the music service or a local file. The optional tag fields are filled
 * only for local files.
 */
@Serializable
data class LazerTrack(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String = "",
    val durationMillis: Long = 0L,
    val coverUrl: String? = null,
    val source: LazerTrackSource = LazerTrackSource.GatewaySong,
    val artistRefs: List<Artist> = emptyList(),
    val rawTranslations: String? = null,
    val replayGain: LazerReplayGainTags? = null,
    val albumArtist: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val totalTracks: Int? = null,
    val discNumber: Int? = null,
    val totalDiscs: Int? = null,
)
