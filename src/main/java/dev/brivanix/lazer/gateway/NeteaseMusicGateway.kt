package dev.brivanix.lazer.gateway

import dev.brivanix.lazer.gateway.model.ArtistDetailResponse
import dev.brivanix.lazer.gateway.model.ArtistTopSongsResponse
import dev.brivanix.lazer.gateway.model.DailyPlaylistsResponse
import dev.brivanix.lazer.gateway.model.DailySongsResponse
import dev.brivanix.lazer.gateway.model.LikedSongIdsResponse
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaylistVersion
import dev.brivanix.lazer.gateway.model.ListenTogetherResponse
import dev.brivanix.lazer.gateway.model.LoginResponse
import dev.brivanix.lazer.gateway.model.LoginStatusResponse
import dev.brivanix.lazer.gateway.model.LyricsResponse
import dev.brivanix.lazer.gateway.model.PlaylistTracksResponse
import dev.brivanix.lazer.gateway.model.QrCheckResponse
import dev.brivanix.lazer.gateway.model.QrCodeResponse
import dev.brivanix.lazer.gateway.model.QrKeyResponse
import dev.brivanix.lazer.gateway.model.SearchResponse
import dev.brivanix.lazer.gateway.model.SongCommentsResponse
import dev.brivanix.lazer.gateway.model.SongDetailResponse
import dev.brivanix.lazer.gateway.model.TopPlaylistsResponse
import dev.brivanix.lazer.gateway.model.UserDetailResponse
import dev.brivanix.lazer.gateway.model.UserPlaylistsResponse
import dev.brivanix.lazer.gateway.model.UserProfile
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.Url
import io.ktor.http.parseClientCookiesHeader
import io.ktor.util.date.getTimeMillis
import kotlinx.serialization.json.JsonObject

/**
 * Client of the music service. The session cookie lives in [sessionStore], so a saved session
 * survives a restart. [baseUrl] is the one setting that says where the service runs; it defaults
 * to the lazer.gateway.baseUrl system property, which tests and the start point at this machine.
 */
class NeteaseMusicGateway(
    private val sessionStore: GatewaySessionStore,
    private val baseUrl: String = System.getProperty("lazer.gateway.baseUrl").orEmpty(),
) {
    /**
     * The saved Cookie header, or null when signed out.
     */
    val sessionCookie: String?
        get() = sessionStore.sessionCookie

    /**
     * The client's cookie storage, kept in [sessionStore]: cookies the service sets are merged
     * into the saved header, and an empty, expired or max-age 0 cookie removes its name.
     */
    val cookieJar: CookiesStorage = object : CookiesStorage {
        override suspend fun get(requestUrl: Url): List<Cookie> =
            parseClientCookiesHeader(sessionCookie.orEmpty()).map { (name, value) ->
                Cookie(name, value, CookieEncoding.RAW)
            }

        override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
            val cookies = parseClientCookiesHeader(sessionCookie.orEmpty()).toMutableMap()
            val expired = cookie.value.isEmpty() ||
                cookie.maxAge == 0 ||
                (cookie.expires?.timestamp ?: Long.MAX_VALUE) <= getTimeMillis()
            if (expired) cookies.remove(cookie.name) else cookies[cookie.name] = cookie.value
            sessionStore.sessionCookie = cookies.entries
                .joinToString("; ") { "${it.key}=${it.value}" }
                .ifBlank { null }
        }

        override fun close() = Unit
    }

    private val client = HttpClient(OkHttp) {
        install(HttpCookies) { storage = cookieJar }
    }

    // Forgets the saved cookie only; the service is not told.
    fun clearSession() {
        sessionStore.sessionCookie = null
    }

    fun close() {
        client.close()
    }

    suspend fun restoreSession(): UserProfile? = TODO("gateway HTTP: issue 4")

    suspend fun loginStatus(): LoginStatusResponse = TODO("gateway HTTP: issue 4")

    suspend fun userDetail(userId: Long): UserDetailResponse = TODO("gateway HTTP: issue 4")

    suspend fun loginWithCookie(cookie: String): LoginStatusResponse = TODO("gateway HTTP: issue 4")

    suspend fun loginWithPhoneCaptcha(phone: String, captcha: String): LoginResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun loginWithPhonePassword(phone: String, password: String, countryCode: String): LoginResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun sendCaptcha(phone: String): JsonObject = TODO("gateway HTTP: issue 4")

    suspend fun createQrKey(): QrKeyResponse = TODO("gateway HTTP: issue 4")

    suspend fun createQrCode(key: String, dataUri: Boolean): QrCodeResponse = TODO("gateway HTTP: issue 4")

    suspend fun checkQrCode(key: String): QrCheckResponse = TODO("gateway HTTP: issue 4")

    suspend fun logoutSession(): Unit = TODO("gateway HTTP: issue 4")

    suspend fun topPlaylists(limit: Int, useCache: Boolean): TopPlaylistsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun playlistTracks(
        playlist: Long,
        limit: Int,
        offset: Int = 0,
        useCache: Boolean,
    ): PlaylistTracksResponse = TODO("gateway HTTP: issue 4")

    suspend fun userPlaylists(userId: Long, limit: Int, offset: Int, forceRefresh: Boolean): UserPlaylistsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun dailyRecommendedPlaylists(forceRefresh: Boolean): DailyPlaylistsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun dailyRecommendedSongs(forceRefresh: Boolean): DailySongsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun likedSongIds(userId: Long, forceRefresh: Boolean): LikedSongIdsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun updateSongLiked(songId: Long, userId: Long, liked: Boolean): Unit = TODO("gateway HTTP: issue 4")

    suspend fun songDetails(ids: List<Long>): SongDetailResponse = TODO("gateway HTTP: issue 4")

    suspend fun search(query: String, limit: Int): SearchResponse = TODO("gateway HTTP: issue 4")

    suspend fun artistDetail(artistId: Long): ArtistDetailResponse = TODO("gateway HTTP: issue 4")

    suspend fun artistTopSongs(artistId: Long): ArtistTopSongsResponse = TODO("gateway HTTP: issue 4")

    suspend fun preferredLyrics(songId: Long): LyricsResponse = TODO("gateway HTTP: issue 4")

    // The playable URL of a song at the given quality, or null when the service offers none.
    suspend fun songStreamUrl(songId: Long, quality: AudioQuality): String? = TODO("gateway HTTP: issue 4")

    suspend fun songComments(songId: Long, limit: Int, offset: Int): SongCommentsResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun setSongCommentLiked(songId: Long, commentId: Long, liked: Boolean): Unit =
        TODO("gateway HTTP: issue 4")

    suspend fun replyToSongComment(songId: Long, commentId: Long, content: String): Unit =
        TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherCreateRoom(): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherCreateMultiRoom(songId: Long, moreIds: List<Long>, timeMs: Long): ListenTogetherResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherAccept(roomId: String, inviterId: Long): ListenTogetherResponse =
        TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherRoomCheck(roomId: String): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherStatus(): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherPlaylist(roomId: String): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherHeartbeat(
        roomId: String,
        trackId: Long,
        action: String,
        progressMillis: Long,
    ): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    // REPLACE sends the whole list; a null anchorSongId with anchorPosition -1 names no anchor.
    suspend fun listenTogetherSyncList(
        roomId: String,
        commandType: String,
        versions: List<ListenTogetherPlaylistVersion>,
        playMode: String,
        anchorSongId: Long?,
        anchorPosition: Int,
        trackIds: List<Long>,
        displayTrackIds: List<Long>,
    ): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherPlayCommand(
        roomId: String,
        commandType: String,
        progressMillis: Long,
        playStatus: String,
        targetSongId: Long,
        targetTrackId: Long,
        clientSequence: Long,
    ): ListenTogetherResponse = TODO("gateway HTTP: issue 4")

    suspend fun listenTogetherEnd(roomId: String): ListenTogetherResponse = TODO("gateway HTTP: issue 4")
}
