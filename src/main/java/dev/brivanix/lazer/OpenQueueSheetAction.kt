package dev.brivanix.lazer

/**
 * Holds only the controller, so one instance can serve every click.
 */
private class OpenQueueSheetAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.openQueueSheet()
    }
}

/** The open action, for the player in LazerPlayerScreens.kt. */
internal fun openQueueSheetAction(controller: LazerGatewayController): () -> Unit = OpenQueueSheetAction(controller)
