/*
 * Applies the cached start-up state to the controller, then refreshes it through the gateway. The
 * cache read runs on Dispatchers.Default, and the run stops if controller.gateway is no longer the
 * gateway it started with. Without a saved session, only public content is loaded; a session whose
 * user cannot be resolved is cleared first. In every case the finally block ends loading and marks
 * bootstrap complete.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Shows the cached state first, then refreshes it from the gateway. */
internal class BootstrapLoad(
    private val gatewayAtStart: NeteaseMusicGateway,
    private val controller: LazerGatewayController,
) {
    suspend fun run(scope: CoroutineScope) {
        val cachedState = withContext(Dispatchers.Default) {
            BootstrapCachedLoad(gatewayAtStart, controller).load()
        }
        // The gateway was replaced meanwhile; this run is stale.
        if (gatewayAtStart !== controller.gateway) return
        controller.featuredPlaylists = cachedState.featuredPlaylists
        controller.homeTracks = cachedState.homeTracks
        // Without a cached profile, the signed-in fields are reset so no earlier user's data stays
        // shown.
        if (cachedState.profile != null) {
            controller.currentUser = cachedState.profile
            controller.userPlaylists = cachedState.userPlaylists
            controller.likedSongIds = cachedState.likedSongIds
        } else {
            controller.currentUser = null
            controller.userPlaylists = emptyList()
            controller.likedSongIds = emptySet()
        }

        try {
            if (!cachedState.hasSavedSession) {
                controller.loadPublicContent()
                return
            }

            val profile = controller.resolveCurrentUser()
            // A saved cookie that yields no user is treated as invalid, so the session and cached
            // user are dropped before falling back to public content.
            if (profile == null) {
                controller.gateway.clearSession()
                controller.cache.clearCurrentUser()
                controller.currentUser = null
                controller.userPlaylists = emptyList()
                controller.likedSongIds = emptySet()
                controller.loadPublicContent()
                return
            }

            controller.currentUser = profile
            controller.cache.saveCurrentUser(profile)
            // Cached content is applied before the network load, so it shows while that load runs.
            controller.restoreCachedSignedInContent(profile)
            controller.loadSignedInContent(profile)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so it is not turned into a status message.
            if (throwable is CancellationException) throw throwable
            controller.message = if (controller.currentUser != null) {
                tr("status.local_only")
            } else {
                tr("status.connect_fail")
            }
        } finally {
            controller.loading = false
            controller.hasCompletedBootstrap = true
            // Fire only if still on the live scope.
            if (scope.isActive) {
                controller.pendingListenTogetherInvitation?.let { controller.joinListenTogether(it) }
            }
        }
    }
}
