package dev.brivanix.lazer

/**
 * Holds only the controller, so one instance can serve every click.
 */
private class CloseSongCommentsAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.closeSongComments()
    }
}

/** The close action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun closeSongCommentsAction(controller: LazerGatewayController): () -> Unit = CloseSongCommentsAction(controller)
