/*
 * Lets indexing syntax, as in TrackIdAccessor[track], read a track's numeric id.
 */
package dev.brivanix.lazer

internal data object TrackIdAccessor {
    operator fun get(track: LazerTrack): Long = track.id
}
