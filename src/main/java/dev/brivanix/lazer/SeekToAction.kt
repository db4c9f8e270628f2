package dev.brivanix.lazer

/**
 * Passes the position to seekTo unchanged, with no clamping or checks.
 */
private class SeekToAction(private val controller: LazerGatewayController) : (Long) -> Unit {
    override fun invoke(value: Long) {
        controller.seekTo(value)
    }
}

/** The seek action, for the player in LazerPlayerScreens.kt. */
internal fun seekToAction(controller: LazerGatewayController): (Long) -> Unit = SeekToAction(controller)
