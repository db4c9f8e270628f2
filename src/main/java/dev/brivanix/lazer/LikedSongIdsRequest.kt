/*
 * Fetches a user's liked song ids through the controller's gateway, optionally forcing a refresh,
 * and collapses them into a set so duplicate ids count once.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

/** Fetches the ids of the songs the user liked. */
internal class LikedSongIdsRequest(
    private val controller: LazerGatewayController,
    private val profile: UserProfile,
    private val forceRefresh: Boolean,
) {
    suspend fun run(): Set<Long> {
        return controller.gateway
            .likedSongIds(profile.userId, forceRefresh = forceRefresh)
            .ids
            .toSet()
    }
}

/**
 * Wraps the request in gatewayOrNull, whose nullable result is returned as is.
 */
internal suspend fun LazerGatewayController.likedSongIdsRequest(
    profile: UserProfile,
    forceRefresh: Boolean
): Set<Long>? =
    gatewayOrNull(LikedSongIdsRequest(this, profile, forceRefresh)::run)
