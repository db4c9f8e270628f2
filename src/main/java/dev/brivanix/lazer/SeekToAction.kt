package dev.brivanix.lazer

/**
 * Forwards a seek position to the controller as a one-argument callback.
 */
internal class SeekToAction(private val controller: LazerGatewayController) : (Long) -> Unit {
    override fun invoke(value: Long) {
        controller.seekTo(value)
    }
}
