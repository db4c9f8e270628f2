/*
 * Function object that sends the reply by delegating to the controller.
 */
package dev.brivanix.lazer

internal class SendReplyAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    override fun invoke() {
        controller.sendReply()
    }
}
