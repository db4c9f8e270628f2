/*
 * A zero-argument callback that calls the controller's closeAbout each time it runs.
 */
package dev.brivanix.lazer

internal class LazerAppContentCloseAbout(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.closeAbout()
    }
}
