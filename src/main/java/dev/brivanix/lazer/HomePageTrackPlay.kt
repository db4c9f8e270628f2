/*
 * A zero-argument click handler that passes its stored track to onPlay.
 */
package dev.brivanix.lazer

internal class HomePageTrackPlay(
        private val onPlay: (LazerTrack) -> Unit,
        private val track: LazerTrack) : () -> Unit {
    override fun invoke() {
        onPlay(track)
    }
}
