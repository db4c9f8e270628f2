package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.Playlist
import dev.brivanix.lazer.gateway.model.Song

const val LAZER_LIBRARY_TIP_COUNT = 10

/**
 * mod keeps the index in 0 until 10 even for negative input: 9 gives 0, and -2 gives 9.
 */
fun nextLazerLibraryTipIndex(current: Int): Int = (current + 1).mod(LAZER_LIBRARY_TIP_COUNT)

private const val COMMENT_PAGE_SIZE = 20
private const val MESSAGE_BANNER_DURATION_MILLIS = 15_000L
private const val LISTEN_TOGETHER_REFRESH_MILLIS = 3_000L
private const val LISTEN_TOGETHER_HEARTBEAT_MILLIS = 10_000L
private const val LISTEN_TOGETHER_SEEK_TOLERANCE_MILLIS = 4_000L

internal fun Song.toLazerTrack(): LazerTrack {
    val normalizedName = name.ifBlank { tr("track.unknown_song") }
    // Entries that are blank or equal to the title are dropped and duplicates removed; null when
    // nothing remains.
    val rawTranslations = translations
        .map { it.trim() }
        .filter { it.isNotBlank() && it != name }
        .distinct()
        .joinToString(" / ")
        .ifBlank { null }
    val displayArtists = artists
        .joinToString(" / ") { it.name }
        .ifBlank { tr("track.unknown_artist") }
    // Only artists with a positive id and a non-blank name become refs, though the display string
    // joins every artist.
    val artistRefs = artists.filter { it.id > 0L && it.name.isNotBlank() }
    return LazerTrack(
        id = id,
        title = normalizedName,
        artist = displayArtists,
        album = album?.name.orEmpty(),
        durationMillis = durationMillis ?: 0L,
        artworkUrl = normalizedArtworkUrl(album?.picUrl),
        artistRefs = artistRefs,
        rawTranslations = rawTranslations,
    )
}

/**
 * Creator falls back from nickname to description, then to a track-count label, so it is never
 * blank.
 */
internal fun Playlist.toLazerPlaylist(): LazerPlaylist = LazerPlaylist(
    id = id,
    title = name.ifBlank { tr("playlist.unnamed") },
    creator = creator?.nickname?.takeIf { it.isNotBlank() }
        ?: description?.takeIf { it.isNotBlank() }
        ?: tr("playlist.tracks", trackCount ?: 0),
    coverUrl = sequenceOf(coverImgUrl, picUrl).mapNotNull(::normalizedArtworkUrl).firstOrNull(),
    trackCount = trackCount ?: 0,
    isLikedSongsPlaylist = specialType == 5 || name.endsWith("喜欢的音乐"),
)
