/*
 * Stores the library as JSON strings in LazerPreferences. Featured playlists and the current user
 * profile each sit under one key; track lists, user playlists and liked song ids each sit under a
 * prefix followed by an id. Track lists alone are also kept in an in-memory map: saveTracks and
 * the first non-empty loadTracks fill it, clearPlaylistData and close empty it, and every access
 * locks the map itself. A stored entry that is missing or fails to decode reads back as null for
 * the profile and as an empty collection for the rest.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

/**
 * The library last seen from the service, kept in the app's files so that a restart shows it
 * before the network answers. Track lists are also held in memory once read.
 */
class LazerLibraryCache(private val preferences: LazerPreferences) {
    /**
     * Lets entries that hold keys the current classes lack still decode, instead of counting as
     * absent.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val tracks = mutableMapOf<Long, List<LazerTrack>>()
    private val trackList = ListSerializer(LazerTrack.serializer())
    private val playlistList = ListSerializer(LazerPlaylist.serializer())
    private val idSet = SetSerializer(Long.serializer())

    fun saveFeaturedPlaylists(playlists: List<LazerPlaylist>) = write(FEATURED_PLAYLISTS, playlistList, playlists)

    fun loadFeaturedPlaylists(): List<LazerPlaylist> = read(FEATURED_PLAYLISTS, playlistList).orEmpty()

    /** Tracks already read or saved since start, without touching the files. */
    fun peekTracks(id: Long): List<LazerTrack>? = synchronized(tracks) { tracks[id] }

    /**
     * The memory copy wins over the file. An empty or missing list is returned but not cached, so
     * the next call reads the file again.
     */
    fun loadTracks(id: Long): List<LazerTrack> =
        peekTracks(id) ?: read(TRACKS + id, trackList).orEmpty().also { loaded ->
            if (loaded.isNotEmpty()) synchronized(tracks) { tracks[id] = loaded }
        }

    /**
     * Unlike loadTracks, this caches an empty list too, so later peeks return it without a read.
     */
    fun saveTracks(id: Long, list: List<LazerTrack>) {
        synchronized(tracks) { tracks[id] = list }
        write(TRACKS + id, trackList, list)
    }

    fun saveUserPlaylists(userId: Long, playlists: List<LazerPlaylist>) = write(USER_PLAYLISTS + userId, playlistList, playlists)

    fun loadUserPlaylists(userId: Long): List<LazerPlaylist> = read(USER_PLAYLISTS + userId, playlistList).orEmpty()

    fun saveLikedSongIds(userId: Long, ids: Set<Long>) = write(LIKED_SONG_IDS + userId, idSet, ids)

    fun loadLikedSongIds(userId: Long): Set<Long> = read(LIKED_SONG_IDS + userId, idSet).orEmpty()

    fun saveCurrentUser(profile: UserProfile) = write(CURRENT_USER, UserProfile.serializer(), profile)

    fun loadCurrentUser(): UserProfile? = read(CURRENT_USER, UserProfile.serializer())

    fun clearCurrentUser() = preferences.putString(CURRENT_USER, null)

    /** Removes featured and user playlists and every track list; returns how many entries went. */
    fun clearPlaylistData(): Int {
        synchronized(tracks) { tracks.clear() }
        // Prefix matching clears keys such as tracks.7 and user.playlists.3, while liked ids and
        // the current user stay.
        val keys = preferences.keys.filter { key ->
            key == FEATURED_PLAYLISTS || key.startsWith(TRACKS) || key.startsWith(USER_PLAYLISTS)
        }
        keys.forEach { preferences.putString(it, null) }
        return keys.size
    }

    /** Drops what is held in memory; the files stay. */
    fun close() {
        synchronized(tracks) { tracks.clear() }
    }

    private fun <T> write(key: String, serializer: KSerializer<T>, value: T) =
        preferences.putString(key, json.encodeToString(serializer, value))

    // An entry that can't be decoded any more counts as absent.
    private fun <T> read(key: String, serializer: KSerializer<T>): T? =
        preferences.getString(key)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    private companion object {
        const val FEATURED_PLAYLISTS = "featured.playlists"
        const val TRACKS = "tracks."
        // cachedUserIdHint reads the user id back from these keys.
        const val USER_PLAYLISTS = "user.playlists."
        const val LIKED_SONG_IDS = "user.liked."
        const val CURRENT_USER = "current.user"
    }
}
