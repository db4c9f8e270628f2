/*
 * Wraps opening the login flow as a no-argument callback on one controller.
 */
package dev.brivanix.lazer

internal class OpenLoginAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.openLogin()
    }
}
