/*
 * Wraps loadAllUserPlaylists for the profile's userId in a deferred call, so nothing is fetched
 * until the returned lambda is invoked.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

fun LazerGatewayController.userPlaylistsGatewayCall(
    profile: UserProfile,
    forceRefresh: Boolean
): suspend () -> List<LazerPlaylist> = {
    loadAllUserPlaylists(
        userId = profile.userId,
        forceRefresh = forceRefresh
    )
}
