package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class LazerGatewayController {
    private val scope = CoroutineScope(Dispatchers.Default)
    internal val gateway = NeteaseMusicGateway()
    internal val cache = LazerLibraryCache()
    private var playlistRequestGeneration = 0L

    private suspend fun loadSignedInContent(
        profile: UserProfile,
        forceRefresh: Boolean = false
    ): Unit = supervisorScope {
        val likedSongIdsRequest = async(Dispatchers.Default) {
            likedSongIdsRequest(profile, forceRefresh)
        }
        val userPlaylistsRequest = async(Dispatchers.Default) {
            userPlaylistsRequest(profile, forceRefresh)
        }
        val recommendedPlaylistsRequest = async(Dispatchers.Default) {
            recommendedPlaylistsRequest(forceRefresh)
        }
        val recommendedTracksRequest = async(Dispatchers.Default) {
            recommendedTracksRequest(forceRefresh)
        }

        likedSongIdsRequest.await()?.let {
            likedSongIds = it
            cache.saveLikedSongIds(profile.userId, it)
        }

        // Empty results keep the previously shown and cached playlists rather than clearing them.
        userPlaylistsRequest.await().takeIf { it.isNotEmpty() }?.let {
            userPlaylists = it
            cache.saveUserPlaylists(profile.userId, it)
        }

        recommendedPlaylistsRequest.await().takeIf { it.isNotEmpty() }?.let {
            featuredPlaylists = it
            cache.saveFeaturedPlaylists(it)
        }

        val recommendedTracks = recommendedTracksRequest.await()
        if (recommendedTracks.isNotEmpty()) {
            homeTracks = recommendedTracks
            cache.saveTracks(DAILY_TRACKS_ID, recommendedTracks)
        } else if (homeTracks.isEmpty()) {
            // No daily tracks available and nothing shown yet: fall back to public content
            loadPublicContent(forceRefresh)
        }
    }

    internal suspend fun loadAllUserPlaylists(
        userId: Long,
        forceRefresh: Boolean = false
    ): List<LazerPlaylist> {
        val playlists = mutableListOf<LazerPlaylist>()
        var offset = 0
        do {
            val page = gateway.userPlaylists(userId, 50, offset, forceRefresh)
            playlists += page.playlist.map { it.toLazerPlaylist() }
            offset += page.playlist.size
        } while (page.more && page.playlist.isNotEmpty())
        return playlists.distinctBy(LazerPlaylist::id)
    }

    internal suspend fun loadAllPlaylistTracks(
        playlist: LazerPlaylist,
        requestGeneration: Long
    ): List<LazerTrack> {
        val loaded = mutableListOf<LazerTrack>()
        var offset = 0
        while (true) {
            val page = withContext(Dispatchers.Default) {
                gateway.playlistTracks(
                    playlist.id,
                    PLAYLIST_TRACK_PAGE_SIZE,
                    offset,
                    true
                ).songs.map { song -> song.toLazerTrack() }
            }
            // Checked after every page, because the user may have switched playlists while the
            // request ran. A stale request returns empty and never touches activePlaylistTracks or
            // the cache.
            if (!isCurrentPlaylistRequest(playlist.id, requestGeneration)) return emptyList()

            if (page.isEmpty()) break
            loaded += page
            // Partial results are published after each page, deduplicated by id and capped. With
            // 1200 tracks, the first page shows 500 and the second reaches the 1000 cap and stops.
            val distinct = loaded.distinctBy { it.id }.take(PLAYLIST_TRACK_MAX_COUNT)
            activePlaylistTracks = distinct
            offset += page.size
            // A page shorter than 500 is treated as the last one.
            if (page.size < PLAYLIST_TRACK_PAGE_SIZE || distinct.size >= PLAYLIST_TRACK_MAX_COUNT) break
        }

        val result = loaded.distinctBy { it.id }.take(PLAYLIST_TRACK_MAX_COUNT)
        // Only a still-current, non-empty result is cached, so a failed or superseded load never
        // overwrites cached tracks.
        if (isCurrentPlaylistRequest(playlist.id, requestGeneration) && result.isNotEmpty()) {
            cache.saveTracks(playlist.id, result)
        }
        return result
    }

    /**
     * Both must match: the generation rejects an older request for the same playlist.
     */
    internal fun isCurrentPlaylistRequest(playlistId: Long, requestGeneration: Long): Boolean =
        playlistRequestGeneration == requestGeneration &&
            activePlaylist?.id == playlistId

    companion object {
        private const val PLAYLIST_TRACK_PAGE_SIZE = 500
        private const val PLAYLIST_TRACK_MAX_COUNT = 1000
        private const val DAILY_TRACKS_ID = -101L
    }
}
