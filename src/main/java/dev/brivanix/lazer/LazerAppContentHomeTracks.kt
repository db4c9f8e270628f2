/*
 * Returns the controller's homeTracks, read fresh each time it is invoked.
 */
package dev.brivanix.lazer

internal class LazerAppContentHomeTracks(private val receiver: LazerGatewayController) : () -> List<LazerTrack> {
    override fun invoke(): List<LazerTrack> {
        return receiver.homeTracks
    }
}
