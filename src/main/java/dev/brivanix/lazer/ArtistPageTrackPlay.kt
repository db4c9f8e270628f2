/*
 * A zero-argument click handler that calls onPlay with the stored tracks list and the chosen
 * track.
 */
package dev.brivanix.lazer

internal class ArtistPageTrackPlay(
        private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
        private val tracks: List<LazerTrack>,
        private val track: LazerTrack) : () -> Unit {
    override fun invoke() {
        onPlay(tracks, track)
    }
}
