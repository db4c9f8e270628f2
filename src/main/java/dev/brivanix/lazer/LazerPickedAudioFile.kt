package dev.brivanix.lazer

/**
 * Tags read from one audio file. Blank text and null fields mean the tag was missing.
 */
data class LazerPickedAudioFile(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMillis: Long,
    val coverUrl: String? = null,
    val replayGain: LazerReplayGainTags? = null,
    val albumArtist: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val totalTracks: Int? = null,
    val discNumber: Int? = null,
    val totalDiscs: Int? = null,
)
