/*
 * Forwards each chosen language unchanged to the controller's language update.
 */
package dev.brivanix.lazer

internal class UpdateLanguageAction(
    private val controller: LazerGatewayController
) : (LazerLanguage) -> Unit {
    override fun invoke(language: LazerLanguage) {
        controller.updateLanguage(language)
    }
}
