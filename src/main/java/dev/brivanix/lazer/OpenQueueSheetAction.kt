/*
 * Wraps opening the queue sheet as a no-argument callback bound to one controller.
 */
package dev.brivanix.lazer

internal class OpenQueueSheetAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.openQueueSheet()
    }
}
