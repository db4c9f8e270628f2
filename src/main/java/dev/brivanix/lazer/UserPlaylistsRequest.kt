/*
 * Runs the user-playlists call for the given profile through gatewayOrNull and returns an empty
 * list when it yields null.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

suspend fun LazerGatewayController.userPlaylistsRequest(
    profile: UserProfile,
    forceRefresh: Boolean
): List<LazerPlaylist> = gatewayOrNull(userPlaylistsGatewayCall(profile, forceRefresh)).orEmpty()
