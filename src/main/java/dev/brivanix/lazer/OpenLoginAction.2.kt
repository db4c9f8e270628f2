package dev.brivanix.lazer

/**
 * Holds only the controller, so invoking it repeatedly just repeats openLogin.
 */
private class OpenLoginAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.openLogin()
    }
}
