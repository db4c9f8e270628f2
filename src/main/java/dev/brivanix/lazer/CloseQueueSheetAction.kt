package dev.brivanix.lazer

/**
 * Holds only the controller, so one instance can serve every click.
 */
private class CloseQueueSheetAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.closeQueueSheet()
    }
}

/** The close action, for the queue sheet in LazerPlayerScreens.kt. */
internal fun closeQueueSheetAction(controller: LazerGatewayController): () -> Unit = CloseQueueSheetAction(controller)
