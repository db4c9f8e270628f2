/*
 * Forwards each chosen style unchanged to the controller's style update.
 */
package dev.brivanix.lazer

internal class UpdateStyleAction(
    private val controller: LazerGatewayController
) : (LazerStyle) -> Unit {
    override fun invoke(style: LazerStyle) {
        controller.updateStyle(style)
    }
}
