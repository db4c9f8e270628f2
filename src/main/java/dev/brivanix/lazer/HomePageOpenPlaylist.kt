/*
 * Opens a given playlist by forwarding it to the controller's openPlaylist.
 */
package dev.brivanix.lazer

internal class HomePageOpenPlaylist(private val receiver: LazerGatewayController) : (LazerPlaylist) -> Unit {
    override fun invoke(playlist: LazerPlaylist) {
        receiver.openPlaylist(playlist)
    }
}
