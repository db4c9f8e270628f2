package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.Artist
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LazerGatewayController(
    private val scope: CoroutineScope,
    internal val cache: LazerLibraryCache,
    private val settings: LazerSettingsStore,
    private val player: LazerPlayer,
    internal val gateway: NeteaseMusicGateway
) {
    private var searchJob: Job? = null
    private var playlistJob: Job? = null
    private var playlistRequestGeneration = 0L
    private var artistJob: Job? = null


    fun updateHapticsEnabled(enabled: Boolean) {
        setHapticsEnabled(enabled)
        settings.setHapticsEnabled(enabled)
    }


    fun reportAudioLevelsPermissionDenied() {
        setMessage(tr("settings.audio_levels.denied"))
    }


    fun updateIndependentPlayback(enabled: Boolean) {
        val nextInterface = if (enabled) LazerPlaybackInterface.INDEPENDENT else LazerPlaybackInterface.SYSTEM_MEDIA
        if (playbackInterface == nextInterface) return
        setPlaybackInterface(nextInterface)
        settings.setPlaybackInterface(nextInterface)
        player.updatePlaybackInterface(nextInterface == LazerPlaybackInterface.SYSTEM_MEDIA)
    }


    fun isSongLiked(songId: Long): Boolean {
        return songId in likedSongIds
    }

    fun toggleSongLiked(track: LazerTrack) {
        if (track.source is LazerTrackSource.LocalFile) {
            setMessage(tr("player.local.online_only"))
            return
        }
        val userId = currentUser?.userId
        if (userId == null) {
            openLogin()
            return
        }

        val wasLiked = track.id in likedSongIds
        val nextLiked = !wasLiked
        setLikedSongIds(if (nextLiked) likedSongIds + track.id else likedSongIds - track.id)
        cache.saveLikedSongIds(userId, likedSongIds)

        scope.launch {
            // The id is already flipped locally and cached; this request only confirms it, and a
            // failure undoes it below.
            val success = runCatching { gateway.updateSongLiked(track.id, userId, nextLiked) }.isSuccess
            // Roll back the optimistic update when the request fails.
            if (!success) {
                // Reapplies the pre-toggle state to the current set instead of restoring a
                // snapshot, so changes made while the request ran are kept.
                setLikedSongIds(if (wasLiked) likedSongIds + track.id else likedSongIds - track.id)
                cache.saveLikedSongIds(userId, likedSongIds)
                setMessage(tr("status.like_fail"))
            }
        }
    }

    fun openPlaylist(playlist: LazerPlaylist) {
        // The generation is bumped before launching so loadPlaylist can drop results from an
        // earlier, superseded request that finishes late.
        playlistRequestGeneration++
        val requestGeneration = playlistRequestGeneration
        playlistJob?.cancel()
        setActivePlaylist(playlist)
        // Cached tracks are shown at once, capped at 1000, while the fresh load runs.
        val cachedTracks = cache.peekTracks(playlist.id).orEmpty().take(1000)
        setActivePlaylistTracks(cachedTracks)
        setPlaylistLoading(true)
        playlistJob = scope.launch {
            loadPlaylist(cachedTracks, playlist, requestGeneration)
        }
    }

    fun closePlaylist() {
        playlistJob?.cancel()
        // Bumping the generation makes any load still in flight discard its results even if it
        // ignores cancellation.
        playlistRequestGeneration++
        setActivePlaylist(null)
        setActivePlaylistTracks(emptyList())
        setPlaylistLoading(false)
    }

    fun openArtist(artist: Artist) {
        // Ids of zero or below are ignored.
        if (artist.id <= 0) return
        artistJob?.cancel()
        setActiveArtist(artist)
        setActiveArtistTracks(emptyList())
        setArtistLoading(true)
        artistJob = scope.launch {
            try {
                // A failed detail lookup keeps the artist passed in; only a failed top-songs
                // request reports an error.
                val detail = runCatching { gateway.artistDetail(artist.id).data?.artist }.getOrNull()
                if (activeArtist?.id != artist.id) return@launch
                detail?.let { setActiveArtist(it) }
                val tracks = gateway.artistTopSongs(artist.id).songs.map { it.toLazerTrack() }
                if (activeArtist?.id == artist.id) {
                    setActiveArtistTracks(tracks)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (activeArtist?.id == artist.id) setMessage(tr("artist.load_fail"))
            } finally {
                // Loading is only cleared for the same artist, since a newer openArtist has set
                // its own loading state.
                if (activeArtist?.id == artist.id) setArtistLoading(false)
            }
        }
    }

    fun closeArtist() {
        artistJob?.cancel()
        setActiveArtist(null)
        setActiveArtistTracks(emptyList())
        setArtistLoading(false)
    }

    fun saveArtwork(url: String, target: String, title: String, onSaved: (String?) -> Unit = {}) {
        scope.launch {
            setMessage(tr("cover.save.saving"))
            val saved = withContext(Dispatchers.Default) {
                saveArtworkFile(url, target)
            }
            setMessage(if (saved) tr("cover.save.success", title) else tr("cover.save.fail"))
            onSaved(if (saved) target else null)
        }
    }

    fun updateSearchQuery(value: String) {
        setSearchQuery(value)
        searchJob?.cancel()
        // A blank query clears results without launching a search.
        if (value.isBlank()) {
            setSearchResults(emptyList())
            setSearching(false)
            return
        }
        searchJob = scope.launch {
            runSearch(value)
        }
    }

}
