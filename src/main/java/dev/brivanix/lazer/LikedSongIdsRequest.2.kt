package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

/**
 * A null from gatewayOrNull is returned unchanged, unlike the list requests, which turn it into an
 * empty list.
 */
suspend fun LazerGatewayController.likedSongIdsRequest(
    profile: UserProfile,
    forceRefresh: Boolean
): Set<Long>? =
    gatewayOrNull(likedSongIdsGatewayCall(this, profile, forceRefresh))
