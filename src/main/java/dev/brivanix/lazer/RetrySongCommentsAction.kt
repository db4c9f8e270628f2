package dev.brivanix.lazer

private class RetrySongCommentsAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    /**
     * Asks the controller to reload song comments after a failed load.
     */
    override fun invoke() {
        controller.retrySongComments()
    }
}

/** The retry action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun retrySongCommentsAction(controller: LazerGatewayController): () -> Unit = RetrySongCommentsAction(controller)
