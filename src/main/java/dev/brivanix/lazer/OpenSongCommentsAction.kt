package dev.brivanix.lazer

/**
 * Holds only the controller, so one instance can serve every click.
 */
private class OpenSongCommentsAction(private val controller: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        controller.openSongComments()
    }
}

/** The open action, for the player in LazerPlayerScreens.kt. */
internal fun openSongCommentsAction(controller: LazerGatewayController): () -> Unit = OpenSongCommentsAction(controller)
