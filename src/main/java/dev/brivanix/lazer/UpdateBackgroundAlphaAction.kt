/*
 * Forwards each float it receives to the controller as the new background alpha.
 */
package dev.brivanix.lazer

internal class UpdateBackgroundAlphaAction(
    private val controller: LazerGatewayController
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        controller.updateBackgroundAlpha(value)
    }
}
