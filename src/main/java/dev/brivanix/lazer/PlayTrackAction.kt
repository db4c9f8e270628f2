/*
 * Holds a track list and one track, and passes both to the play callback when invoked.
 */
package dev.brivanix.lazer

internal class PlayTrackAction(
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val tracks: List<LazerTrack>,
    private val track: LazerTrack
) : () -> Unit {
    override fun invoke() {
        onPlay(tracks, track)
    }
}
