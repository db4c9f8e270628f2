/*
 * Function object that toggles the theme by delegating to the controller.
 */
package dev.brivanix.lazer

internal class ToggleThemeAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.toggleTheme()
    }
}
