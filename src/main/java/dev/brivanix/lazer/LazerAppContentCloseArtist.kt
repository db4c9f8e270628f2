package dev.brivanix.lazer

/**
 * Handler that asks the controller to close the artist page.
 */
private class LazerAppContentCloseArtist(private val receiver: LazerGatewayController) : () -> Unit {
    override fun invoke() {
        receiver.closeArtist()
    }
}
