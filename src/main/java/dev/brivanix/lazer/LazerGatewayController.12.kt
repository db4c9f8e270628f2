package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.UserProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LazerGatewayController(
    internal val gateway: NeteaseMusicGateway,
    private val scope: CoroutineScope
) {
    internal val cache = LazerLibraryCache()
    private var bootstrapJob: Job? = null
    private var postLoginSyncJob: Job? = null
    private var maintenanceJob: Job? = null

    init {
        bootstrap()
    }

    fun clearSongCache() {
        // Only one maintenance job runs at a time; a newer request replaces the pending one.
        maintenanceJob?.cancel()
        maintenanceJob = scope.launch {
            val removed = withContext(Dispatchers.Default) { cache.clearSongCache() }
            setMessage(tr(if (removed > 0) "status.songs_cleared" else "status.songs_empty"))
        }
    }

    fun clearPlaylistCache() {
        maintenanceJob?.cancel()
        maintenanceJob = scope.launch {
            val removed = withContext(Dispatchers.Default) { cache.clearPlaylists() }
            setMessage(tr(if (removed > 0) "status.playlists_cleared" else "status.playlists_empty"))
        }
    }

    fun forceResync() {
        // Bootstrap and post-login sync are stopped too, so they can't write state at the same
        // time as this resync.
        maintenanceJob?.cancel()
        bootstrapJob?.cancel()
        postLoginSyncJob?.cancel()
        maintenanceJob = scope.launch {
            setLoading(true)
            setMessage(tr("status.resyncing"))
            try {
                val profile = getCurrentUser()
                if (profile != null) {
                    loadSignedInContent(profile, forceRefresh = true)
                } else {
                    loadPublicContent(forceRefresh = true)
                }
                setMessage(tr("status.resynced"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                setMessage(tr("status.resync_fail"))
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Public content failure only sets a message, so session restore still runs, and any
     * restoreSession failure is treated as signed out.
     */
    private fun bootstrap() {
        bootstrapJob?.cancel()
        setLoading(true)
        bootstrapJob = scope.launch {
            runCatching {
                loadPublicContent()
            }.onFailure {
                setMessage(tr("status.public_fail"))
            }

            val backgroundProfile = runCatching {
                gateway.restoreSession()
            }.getOrNull()

            if (backgroundProfile != null) {
                restoreCachedSignedInContent(backgroundProfile)
            }
            // Loading ends once the cached signed-in data is shown, so the network refresh below
            // runs without holding the loading state.
            setLoading(false)

            if (backgroundProfile != null) {
                loadSignedInContent(backgroundProfile, forceRefresh = false)
            }
        }
    }

    private suspend fun loadPublicContent(forceRefresh: Boolean = false) {
        val freshFeatured = withContext(Dispatchers.Default) {
            gateway.topPlaylists(limit = 12, useCache = forceRefresh).playlists.map { it.toLazerPlaylist() }
        }
        // An empty result keeps the previous playlists on screen and in the cache.
        if (freshFeatured.isNotEmpty()) {
            setFeaturedPlaylists(freshFeatured)
            cache.saveFeaturedPlaylists(freshFeatured)
        }
        // With no featured playlist there is nothing to load home tracks from.
        val playlist = getFeaturedPlaylists().firstOrNull() ?: return
        val freshTracks = withContext(Dispatchers.Default) {
            gateway.playlistTracks(playlist = playlist.id, limit = 50, useCache = forceRefresh).songs.map { it.toLazerTrack() }
        }
        if (freshTracks.isNotEmpty()) {
            setHomeTracks(freshTracks)
            // -101 is the cache key for the home track list
            cache.saveTracks(-101L, freshTracks)
        }
    }

    internal suspend fun restoreCachedSignedInContent(profile: UserProfile) {
        val cached = withContext(Dispatchers.Default) {
            LazerCachedSignedInContent(
                userPlaylists = cache.loadUserPlaylists(profile.userId),
                likedSongIds = cache.loadLikedSongIds(profile.userId)
            )
        }
        setUserPlaylists(cached.userPlaylists)
        setLikedSongIds(cached.likedSongIds)
    }
}
