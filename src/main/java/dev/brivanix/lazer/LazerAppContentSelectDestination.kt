/*
 * Passes a chosen root destination straight to the controller's selectDestination method.
 */
package dev.brivanix.lazer

internal class LazerAppContentSelectDestination(private val receiver: LazerGatewayController) : (LazerRootDestination) -> Unit {
    override fun invoke(destination: LazerRootDestination) {
        receiver.selectDestination(destination)
    }
}
