/*
 * Forwards each chosen palette unchanged to the controller's palette update.
 */
package dev.brivanix.lazer

internal class UpdatePaletteAction(
    private val controller: LazerGatewayController
) : (LazerPalette) -> Unit {
    override fun invoke(palette: LazerPalette) {
        controller.updatePalette(palette)
    }
}
