/*
 * Function object that cancels the reply by delegating to the controller.
 */
package dev.brivanix.lazer

internal class CancelReplyAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.cancelReply()
    }
}
