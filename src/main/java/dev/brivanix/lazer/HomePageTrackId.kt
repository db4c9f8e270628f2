/*
 * Returns a track's id, matching the key function type that HomePageItemsKey takes.
 */
package dev.brivanix.lazer

internal object HomePageTrackId : (LazerTrack) -> Long {
    override fun invoke(track: LazerTrack): Long {
        return track.id
    }
}
