/*
 * Function object that logs out by delegating to the controller.
 */
package dev.brivanix.lazer

internal class LogoutAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.logout()
    }
}
