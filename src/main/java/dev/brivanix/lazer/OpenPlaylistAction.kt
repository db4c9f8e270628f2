package dev.brivanix.lazer

/**
 * Passes the given playlist to the controller unchanged, without copying it.
 */
private class OpenPlaylistAction(private val controller: LazerGatewayController) : (LazerPlaylist) -> Unit {
    override fun invoke(playlist: LazerPlaylist) {
        controller.openPlaylist(playlist)
    }
}
