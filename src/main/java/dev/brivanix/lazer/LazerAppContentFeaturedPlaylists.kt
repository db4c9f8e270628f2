/*
 * Reads the controller's featuredPlaylists anew on each call instead of keeping an earlier value.
 */
package dev.brivanix.lazer

internal class LazerAppContentFeaturedPlaylists(private val receiver: LazerGatewayController) : () -> List<LazerPlaylist> {
    override fun invoke(): List<LazerPlaylist> {
        return receiver.featuredPlaylists
    }
}
