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

/** The playable track of this file under [id] and [title], with every tag carried over. */
internal fun LazerPickedAudioFile.toLazerTrack(id: Long, title: String): LazerTrack = LazerTrack(
    id = id,
    title = title,
    artist = artist,
    album = album,
    durationMillis = durationMillis.coerceAtLeast(0L),
    coverUrl = coverUrl,
    source = LazerTrackSource.LocalFile(uri),
    replayGain = replayGain,
    albumArtist = albumArtist,
    genre = genre,
    year = year,
    trackNumber = trackNumber,
    totalTracks = totalTracks,
    discNumber = discNumber,
    totalDiscs = totalDiscs,
)
