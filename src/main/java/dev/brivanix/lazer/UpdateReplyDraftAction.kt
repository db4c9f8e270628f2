package dev.brivanix.lazer

private class UpdateReplyDraftAction(
    private val controller: LazerGatewayController
) : (String) -> Unit {
    /**
     * Called with every draft change, forwarding the full current text each time.
     */
    override fun invoke(draft: String) {
        controller.updateReplyDraft(draft)
    }
}

/** The draft's change action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun updateReplyDraftAction(controller: LazerGatewayController): (String) -> Unit = UpdateReplyDraftAction(controller)
