/*
 * Plays the chosen track within the controller's home tracks, read when invoked rather than when
 * built.
 */
package dev.brivanix.lazer

internal class PlayHomeTrackAction(
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val controller: LazerGatewayController,
    private val track: LazerTrack,
) : () -> Unit {
    override fun invoke() {
        onPlay(controller.homeTracks, track)
    }
}
