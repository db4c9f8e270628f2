/*
 * Returns a track's id, matching the key function type that ArtistPageItemsKey takes.
 */
package dev.brivanix.lazer

internal object ArtistPageTrackId : (LazerTrack) -> Long {
    override fun invoke(track: LazerTrack): Long {
        return track.id
    }
}
