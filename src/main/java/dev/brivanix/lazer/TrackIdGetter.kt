/*
 * Single stateless instance that maps a track to its id.
 */
package dev.brivanix.lazer

internal object TrackIdGetter : (LazerTrack) -> Long {
    override fun invoke(track: LazerTrack): Long = track.id
}
