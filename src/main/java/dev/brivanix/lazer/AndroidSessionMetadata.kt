/*
 * Turns a LazerTrack into an unbuilt MediaMetadata.Builder for the media session, so callers can
 * add keys before calling build(). Title and artist each go under both the plain key and the
 * display key.
 */
package dev.brivanix.lazer

import android.media.MediaMetadata

/**
 * Custom key under which the total disc count is stored.
 */
private const val METADATA_KEY_TOTAL_DISCS: String = "android.media.metadata.TOTAL_DISCS"

fun androidSessionMetadataBuilder(track: LazerTrack): MediaMetadata.Builder =
    MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, track.title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, track.artist)
        .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
        .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, track.coverUrl)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, track.durationMillis)
        .apply {
            // Each optional tag is written only when it is non-null, so a missing value leaves its
            // key absent rather than empty. Int fields are widened with toLong to suit putLong.
            track.albumArtist?.let { putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, it) }
            track.genre?.let { putString(MediaMetadata.METADATA_KEY_GENRE, it) }
            track.year?.let { putLong(MediaMetadata.METADATA_KEY_YEAR, it.toLong()) }
            track.trackNumber?.let { putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, it.toLong()) }
            track.totalTracks?.let { putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, it.toLong()) }
            track.discNumber?.let { putLong(MediaMetadata.METADATA_KEY_DISC_NUMBER, it.toLong()) }
            track.totalDiscs?.let { putLong(METADATA_KEY_TOTAL_DISCS, it.toLong()) }
        }
