/*
 * A zero-argument callback that calls openListenTogether on the held controller.
 */
package dev.brivanix.lazer

internal class LazerAppContentListenTogether(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.openListenTogether()
    }
}
