/*
 * A zero-argument callback that calls the controller's openListenTogether each time it is invoked.
 */
package dev.brivanix.lazer

internal class LandscapeOpenListenTogether(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.openListenTogether()
    }
}
