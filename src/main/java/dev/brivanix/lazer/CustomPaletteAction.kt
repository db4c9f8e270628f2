/*
 * Wraps the chosen colour in a custom palette and applies it through the controller.
 */
package dev.brivanix.lazer

import androidx.compose.ui.graphics.Color

internal class CustomPaletteAction(
    private val controller: LazerGatewayController
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        controller.updatePalette(LazerPalette.Custom(color))
    }
}
