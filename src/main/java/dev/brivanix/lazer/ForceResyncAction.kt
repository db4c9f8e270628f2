/*
 * Function object that triggers a forced resync on the controller.
 */
package dev.brivanix.lazer

internal class ForceResyncAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.forceResync()
    }
}
