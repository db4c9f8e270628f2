package dev.brivanix.lazer

private class SendReplyAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    /**
     * Takes no argument, so the controller sends whatever reply draft it currently holds.
     */
    override fun invoke() {
        controller.sendReply()
    }
}

/** The send action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun sendReplyAction(controller: LazerGatewayController): () -> Unit = SendReplyAction(controller)
