/*
 * Forwards each float it receives to the controller as the background image blur intensity.
 */
package dev.brivanix.lazer

internal class UpdateBlurIntensityAction(
    private val controller: LazerGatewayController
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        controller.updateBackgroundImageBlurIntensity(value)
    }
}
