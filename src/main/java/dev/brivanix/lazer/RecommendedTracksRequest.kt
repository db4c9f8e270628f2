/*
 * Runs the recommended-tracks call through gatewayOrNull and turns a null result into an empty
 * list.
 */
package dev.brivanix.lazer

suspend fun LazerGatewayController.recommendedTracksRequest(
    forceRefresh: Boolean
): List<LazerTrack> = gatewayOrNull(recommendedTracksGatewayCall(forceRefresh)).orEmpty()
