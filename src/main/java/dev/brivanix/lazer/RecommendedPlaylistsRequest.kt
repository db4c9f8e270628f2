/*
 * Runs the recommended-playlists call through gatewayOrNull and turns a null result into an empty
 * list.
 */
package dev.brivanix.lazer

suspend fun LazerGatewayController.recommendedPlaylistsRequest(
    forceRefresh: Boolean
): List<LazerPlaylist> =
    gatewayOrNull(recommendedPlaylistsGatewayCall(forceRefresh)).orEmpty()
