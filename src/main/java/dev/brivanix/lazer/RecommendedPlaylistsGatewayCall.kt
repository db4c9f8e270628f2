/*
 * Returns a deferred gateway call that maps the daily recommended playlists to LazerPlaylist
 * values.
 */
package dev.brivanix.lazer

fun LazerGatewayController.recommendedPlaylistsGatewayCall(forceRefresh: Boolean): suspend () -> List<LazerPlaylist> = {
    gateway.dailyRecommendedPlaylists(forceRefresh)
        .recommend
        .map { it.toLazerPlaylist() }
}
