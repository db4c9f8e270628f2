/*
 * Returns a deferred call for the daily recommended songs, where missing data or dailySongs gives
 * an empty list before the mapping to LazerTrack.
 */
package dev.brivanix.lazer

fun LazerGatewayController.recommendedTracksGatewayCall(forceRefresh: Boolean): suspend () -> List<LazerTrack> = {
    gateway.dailyRecommendedSongs(forceRefresh = forceRefresh)
        .data
        ?.dailySongs
        .orEmpty()
        .map { it.toLazerTrack() }
}
