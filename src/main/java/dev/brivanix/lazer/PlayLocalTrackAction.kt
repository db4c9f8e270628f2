/*
 * Plays the chosen track within the visible local tracks list captured when the action was built.
 */
package dev.brivanix.lazer

internal class PlayLocalTrackAction(
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val visibleLocalTracks: List<LazerTrack>,
    private val track: LazerTrack,
) : () -> Unit {
    override fun invoke() {
        onPlay(visibleLocalTracks, track)
    }
}
