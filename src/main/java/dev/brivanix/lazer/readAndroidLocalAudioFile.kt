/*
 * Reads one picked audio file with media3's MetadataRetriever and turns its tags into a
 * LazerPickedAudioFile. Track groups and duration come from a single retriever. The first audio
 * format's metadata entries fill a MediaMetadata builder, and Vorbis comments and ID3 text frames
 * also go into a name-to-text map. That map supplies the ReplayGain values and a fallback year.
 * Embedded artwork is persisted, and the result refers to it.
 */
package dev.brivanix.lazer

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.vorbis.VorbisComment
import java.util.concurrent.ExecutionException

/**
 * Reads the tags of one audio file; null when the file is not audio this player can read.
 */
internal fun readAndroidLocalAudioFile(
    context: Context,
    uri: Uri,
): LazerPickedAudioFile? {
    // media3's extractors read the tags (ID3 frames, Vorbis comments, pictures) and the duration.
    val (groups, durationUs) = try {
        // Both futures are awaited with blocking get calls, which is why the caller runs this on
        // an IO dispatcher. use closes the retriever even when a get throws.
        MetadataRetriever.Builder(context, MediaItem.fromUri(uri)).build().use { retriever ->
            retriever.retrieveTrackGroups().get() to retriever.retrieveDurationUs().get()
        }
    } catch (error: ExecutionException) {
        // Content no extractor can parse is not readable audio; other failures (I/O) are thrown.
        if (error.cause is ParserException) return null
        // The cause is unwrapped so callers see the underlying I/O error rather than the future's
        // wrapper.
        throw error.cause ?: error
    }
    // Only the first format of each track group is checked; a file with no audio track gives null.
    val format = (0 until groups.length).map { groups[it].getFormat(0) }
        .firstOrNull { MimeTypes.isAudio(it.sampleMimeType) } ?: return null
    val builder = MediaMetadata.Builder()
    // Tags media3 leaves out of MediaMetadata (Vorbis DATE, ReplayGain), by upper-case name.
    val texts = HashMap<String, String>()
    // Entries are visited in order and putIfAbsent keeps the first text of a repeated name. An ID3
    // frame with a description, such as replaygain_track_gain, is keyed by it, e.g.
    // REPLAYGAIN_TRACK_GAIN.
    format.metadata?.let { metadata ->
        for (index in 0 until metadata.length()) {
            val entry = metadata[index]
            entry.populateMediaMetadata(builder)
            when (entry) {
                is VorbisComment -> texts.putIfAbsent(entry.key.uppercase(), entry.value)
                is TextInformationFrame -> texts.putIfAbsent((entry.description ?: entry.id).uppercase(), entry.values.first())
            }
        }
    }
    val tags = builder.build()
    // Takes the first number in the text, so "-6.48 dB" gives -6.48 and "0.988" gives 0.988. Text
    // without digits gives null.
    fun number(key: String): Double? = texts[key]?.let { Regex("""[-+]?\d*\.?\d+""").find(it)?.value?.toDoubleOrNull() }
    val replayGain = LazerReplayGainTags(
        trackGainDb = number("REPLAYGAIN_TRACK_GAIN"),
        trackPeak = number("REPLAYGAIN_TRACK_PEAK"),
        albumGainDb = number("REPLAYGAIN_ALBUM_GAIN"),
        albumPeak = number("REPLAYGAIN_ALBUM_PEAK"),
    )
    // An unknown duration becomes 0 ms. ReplayGain is left out when all four values are null,
    // equal to the empty default. The year falls back to the first four characters of a DATE or
    // YEAR text when they form a number.
    return LazerPickedAudioFile(
        uri = uri.toString(),
        title = tags.title?.toString().orEmpty(),
        artist = tags.artist?.toString().orEmpty(),
        album = tags.albumTitle?.toString().orEmpty(),
        durationMillis = if (durationUs == C.TIME_UNSET) 0L else durationUs / 1_000,
        coverUrl = tags.artworkData?.let { persistAndroidEmbeddedArtwork(context, it) },
        replayGain = replayGain.takeIf { it != LazerReplayGainTags() },
        albumArtist = tags.albumArtist?.toString(),
        genre = tags.genre?.toString(),
        year = tags.recordingYear ?: tags.releaseYear ?: (texts["DATE"] ?: texts["YEAR"])?.take(4)?.toIntOrNull(),
        trackNumber = tags.trackNumber,
        totalTracks = tags.totalTrackCount,
        discNumber = tags.discNumber,
        totalDiscs = tags.totalDiscCount,
    )
}
