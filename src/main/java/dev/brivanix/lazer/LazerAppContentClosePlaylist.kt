/*
 * A zero-argument callback that calls closePlaylist on the held controller when invoked.
 */
package dev.brivanix.lazer

internal class LazerAppContentClosePlaylist(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.closePlaylist()
    }
}
