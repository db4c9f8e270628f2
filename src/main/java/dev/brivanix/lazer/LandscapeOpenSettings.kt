/*
 * A zero-argument callback that asks the controller to open settings when invoked.
 */
package dev.brivanix.lazer

internal class LandscapeOpenSettings(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.openSettings()
    }
}
