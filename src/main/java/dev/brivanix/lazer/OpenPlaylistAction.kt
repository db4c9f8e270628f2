/*
 * Opens a playlist through the controller and loads its tracks in two stages: the cached list
 * first, then every page from the gateway. Each step re-checks isCurrentPlaylistRequest with the
 * playlist id and request generation, so results for a playlist left or reopened meanwhile are
 * dropped.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpenPlaylistAction(private val controller: LazerGatewayController) : (LazerPlaylist) -> Unit {
    override fun invoke(playlist: LazerPlaylist) {
        controller.openPlaylist(playlist)
    }
}

/**
 * Loads an opened playlist: cached tracks first, then every page from the gateway.
 */
internal class LoadPlaylistAction(
    private val controller: LazerGatewayController,
    private val playlist: LazerPlaylist,
    private val cachedTracks: List<LazerTrack>,
    private val requestGeneration: Long,
) {
    suspend fun run() {
        val tracks = if (cachedTracks.isNotEmpty()) {
            cachedTracks
        } else {
            // The cache read runs on the default dispatcher and is capped at
            // PLAYLIST_TRACK_MAX_COUNT; a passed-in cached list is used uncapped.
            withContext(Dispatchers.Default) { controller.cache.loadTracks(playlist.id) }.take(LazerGatewayController.PLAYLIST_TRACK_MAX_COUNT)
        }
        if (!controller.isCurrentPlaylistRequest(playlist.id, requestGeneration)) return
        // An empty list leaves the tracks already shown in place.
        if (tracks.isNotEmpty()) controller.activePlaylistTracks = tracks
        // A failure in loading or in storing the full list skips the early return below and falls
        // to the failure branch.
        runCatching { controller.loadAllPlaylistTracks(playlist, requestGeneration) }
            .onSuccess { allTracks ->
                runCatching {
                    if (controller.isCurrentPlaylistRequest(playlist.id, requestGeneration) && allTracks.isNotEmpty()) {
                        controller.activePlaylistTracks = allTracks
                    }
                }.onSuccess {
                    if (controller.isCurrentPlaylistRequest(playlist.id, requestGeneration)) {
                        controller.isPlaylistLoading = false
                    }
                    return
                }
            }
        try {
            // The failure message appears only when nothing was shown from the cache, and only for
            // the request still shown: one left or superseded while in flight reports nothing.
            if (tracks.isEmpty() && controller.isCurrentPlaylistRequest(playlist.id, requestGeneration)) {
                controller.message = tr("status.playlist_sync_fail")
            }
        } finally {
            // Clears the loading flag even on failure, but only for the request still current.
            if (controller.isCurrentPlaylistRequest(playlist.id, requestGeneration)) {
                controller.isPlaylistLoading = false
            }
        }
    }
}
