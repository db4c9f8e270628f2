package dev.brivanix.lazer

private class CancelReplyAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    /**
     * Holds only the controller; cancelling the reply is entirely handled there.
     */
    override fun invoke() {
        controller.cancelReply()
    }
}

/** The cancel action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun cancelReplyAction(controller: LazerGatewayController): () -> Unit = CancelReplyAction(controller)
