/*
 * Function object that asks the controller to clear the background image.
 */
package dev.brivanix.lazer

internal class ClearBackgroundImageAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.clearBackgroundImage()
    }
}
