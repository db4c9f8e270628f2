package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway

/** Reads the cached start-up state; the cached user only counts while a session cookie is saved. */
internal class BootstrapCachedLoad(
    private val gatewayAtStart: NeteaseMusicGateway,
    private val controller: LazerGatewayController,
) {
    fun load(): LazerCachedBootstrap {
        // A blank cookie counts as no saved session, the same as a null one.
        val hasSavedSession = !gatewayAtStart.sessionCookie.isNullOrBlank()
        // Without a saved session the cached user is dropped, so the user playlists and liked ids
        // below also come out empty.
        val profile = controller.cache.loadCurrentUser().takeIf { hasSavedSession }
        return LazerCachedBootstrap(
            hasSavedSession = hasSavedSession,
            featuredPlaylists = controller.cache.loadFeaturedPlaylists(),
            // -101L is the cache key of the home tracks.
            homeTracks = controller.cache.loadTracks(LazerGatewayController.HOME_TRACKS_CACHE_ID),
            profile = profile,
            userPlaylists = profile?.let { profile ->
                controller.cache.loadUserPlaylists(profile.userId)
            }.orEmpty(),
            likedSongIds = profile?.let { profile ->
                controller.cache.loadLikedSongIds(profile.userId)
            }.orEmpty(),
        )
    }
}
