/*
 * A zero-argument callback that forwards each invocation to the controller's closeArtist method.
 */
package dev.brivanix.lazer

internal class LazerAppContentCloseArtist(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.closeArtist()
    }
}
