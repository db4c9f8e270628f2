/*
 * Exposes each remote call as a typed suspend method. Every method goes through the private get or
 * post helpers, which join the base URL and path, leave out null parameters, and send a GET query
 * or a POST form. They then hand the response to decode, which turns the JSON body into the
 * requested model. Cookies flow through cookieJar in both directions, so a login response that
 * sets cookies saves the session. restoreSession, loginWithCookie and logoutSession manage that
 * saved header around these calls.
 */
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
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.Parameters
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.http.parseClientCookiesHeader
import io.ktor.util.date.getTimeMillis
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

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
        // Every saved cookie is sent to every request URL, with no domain or path check, and
        // values go out as stored.
        override suspend fun get(requestUrl: Url): List<Cookie> =
            parseClientCookiesHeader(sessionCookie.orEmpty()).map { (name, value) ->
                Cookie(name, value, CookieEncoding.RAW)
            }

        override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
            // The saved header is reparsed on each call, so a cookie with a known name replaces
            // its value and a cookie with a new name is added.
            val cookies = parseClientCookiesHeader(sessionCookie.orEmpty()).toMutableMap()
            // A cookie without expires counts as never expiring, through Long.MAX_VALUE.
            val expired = cookie.value.isEmpty() ||
                cookie.maxAge == 0 ||
                (cookie.expires?.timestamp ?: Long.MAX_VALUE) <= getTimeMillis()
            if (expired) cookies.remove(cookie.name) else cookies[cookie.name] = cookie.value
            // Removing the last cookie leaves a blank string, which is saved as null, so the store
            // then reads as signed out.
            sessionStore.sessionCookie = cookies.entries
                .joinToString("; ") { "${it.key}=${it.value}" }
                .ifBlank { null }
        }

        // There is nothing to release, since the cookies live in the session store.
        override fun close() = Unit
    }

    /**
     * The same Json instance also encodes the versions list of listenTogetherSyncList into one
     * form field.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * HttpCookies reads cookieJar before each request and passes each cookie a response sets to
     * addCookie.
     */
    private val client = HttpClient(OkHttp) {
        install(HttpCookies) { storage = cookieJar }
    }

    // Forgets the saved cookie only; the service is not told.
    fun clearSession() {
        sessionStore.sessionCookie = null
    }

    /**
     * The client makes no further requests after this, while the session store keeps its cookie.
     */
    fun close() {
        client.close()
    }

    /**
     * No request is made when no cookie is saved. Otherwise a profile with a positive userId is
     * returned directly; failing that, a positive account id costs a second request to userDetail;
     * otherwise the result is null. A status outside 2xx propagates as GatewayHttpException.
     */
    suspend fun restoreSession(): UserProfile? {
        if (sessionCookie.isNullOrBlank()) return null
        val data = loginStatus().data
        data?.profile?.takeIf { it.userId > 0L }?.let { return it }
        return data?.account?.id?.takeIf { it > 0L }?.let { userDetail(it).profile }
    }

    suspend fun loginStatus(): LoginStatusResponse = get("/session/status")

    /**
     * restoreSession calls this when the status has a positive account id but no usable profile.
     */
    suspend fun userDetail(userId: Long): UserDetailResponse = get("/users/detail", "uid" to userId)

    // The pasted cookie becomes the session; the earlier one is put back when it names no user.
    suspend fun loginWithCookie(cookie: String): LoginStatusResponse {
        val previous = sessionStore.sessionCookie
        // The pasted cookie is stored before the check because cookieJar reads the store, so the
        // status request carries it.
        sessionStore.sessionCookie = cookie
        // runCatching holds back any failure until the old cookie has been restored.
        val status = runCatching { loginStatus() }
        val data = status.getOrNull()?.data
        // The previous cookie is put back when both ids are at or below 0, or when a failed
        // request left no data. This overwrites anything the status response set, and getOrThrow
        // then returns the status or rethrows.
        if ((data?.profile?.userId ?: 0L) <= 0L && (data?.account?.id ?: 0L) <= 0L) {
            sessionStore.sessionCookie = previous
        }
        return status.getOrThrow()
    }

    /**
     * Both phone sign-ins share one path and differ only in the fields they send.
     */
    suspend fun loginWithPhoneCaptcha(phone: String, captcha: String): LoginResponse =
        post("/session/phone", "phone" to phone, "captcha" to captcha)

    suspend fun loginWithPhonePassword(phone: String, password: String, countryCode: String): LoginResponse =
        post("/session/phone", "phone" to phone, "password" to password, "countryCode" to countryCode)

    suspend fun sendCaptcha(phone: String): JsonObject = post("/session/captcha", "phone" to phone)

    suspend fun createQrKey(): QrKeyResponse = post("/session/qr/key")

    suspend fun createQrCode(key: String, dataUri: Boolean): QrCodeResponse =
        get("/session/qr/image", "key" to key, "dataUri" to dataUri)

    suspend fun checkQrCode(key: String): QrCheckResponse = get("/session/qr/check", "key" to key)

    /**
     * If the logout request throws, clearSession is skipped and the cookie stays saved.
     */
    suspend fun logoutSession() {
        post<JsonObject>("/session/logout")
        clearSession()
    }

    // Callers pass useCache = true to ask past cached answers (a forced refresh, a playlist's full
    // load), so it sends the time as the refresh parameters below do.
    suspend fun topPlaylists(limit: Int, useCache: Boolean): TopPlaylistsResponse =
        get("/playlists/top", "limit" to limit, "timestamp" to freshness(useCache))

    /**
     * offset defaults to 0, the first page, and limit and offset go out as query parameters.
     */
    suspend fun playlistTracks(
        playlist: Long,
        limit: Int,
        offset: Int = 0,
        useCache: Boolean,
    ): PlaylistTracksResponse = get(
        "/playlists/tracks",
        "id" to playlist,
        "limit" to limit,
        "offset" to offset,
        "timestamp" to freshness(useCache),
    )

    /**
     * forceRefresh plays the same role as useCache above: true adds the current time.
     */
    suspend fun userPlaylists(userId: Long, limit: Int, offset: Int, forceRefresh: Boolean): UserPlaylistsResponse =
        get("/users/playlists", "uid" to userId, "limit" to limit, "offset" to offset, "timestamp" to freshness(forceRefresh))

    suspend fun dailyRecommendedPlaylists(forceRefresh: Boolean): DailyPlaylistsResponse =
        get("/recommend/playlists", "timestamp" to freshness(forceRefresh))

    suspend fun dailyRecommendedSongs(forceRefresh: Boolean): DailySongsResponse =
        get("/recommend/songs", "timestamp" to freshness(forceRefresh))

    suspend fun likedSongIds(userId: Long, forceRefresh: Boolean): LikedSongIdsResponse =
        get("/users/liked-ids", "uid" to userId, "timestamp" to freshness(forceRefresh))

    /**
     * The reply body is decoded as a bare JsonObject and dropped. The Boolean goes into the form
     * as true or false.
     */
    suspend fun updateSongLiked(songId: Long, userId: Long, liked: Boolean) {
        post<JsonObject>("/songs/like", "id" to songId, "uid" to userId, "like" to liked)
    }

    /**
     * The ids go as one comma-joined value, so [1, 2, 3] becomes 1,2,3, and an empty list sends an
     * empty string.
     */
    suspend fun songDetails(ids: List<Long>): SongDetailResponse = get("/songs/detail", "ids" to ids.joinToString(","))

    suspend fun search(query: String, limit: Int): SearchResponse = get("/songs/search", "keywords" to query, "limit" to limit)

    suspend fun artistDetail(artistId: Long): ArtistDetailResponse = get("/artists/detail", "id" to artistId)

    suspend fun artistTopSongs(artistId: Long): ArtistTopSongsResponse = get("/artists/top-songs", "id" to artistId)

    suspend fun preferredLyrics(songId: Long): LyricsResponse = get("/songs/lyrics", "id" to songId)

    // The playable URL of a song at the given quality, or null when the service offers none.
    suspend fun songStreamUrl(songId: Long, quality: AudioQuality): String? =
        get<JsonObject>("/songs/stream-url", "id" to songId, "level" to quality.name.lowercase())["url"]
            ?.jsonPrimitive?.contentOrNull

    /**
     * limit and offset page through the comments. Unlike playlistTracks, offset has no default
     * here.
     */
    suspend fun songComments(songId: Long, limit: Int, offset: Int): SongCommentsResponse =
        get("/songs/comments", "id" to songId, "limit" to limit, "offset" to offset)

    suspend fun setSongCommentLiked(songId: Long, commentId: Long, liked: Boolean) {
        post<JsonObject>("/comments/like", "id" to songId, "commentId" to commentId, "like" to liked)
    }

    suspend fun replyToSongComment(songId: Long, commentId: Long, content: String) {
        post<JsonObject>("/comments/reply", "id" to songId, "commentId" to commentId, "content" to content)
    }

    suspend fun listenTogetherCreateRoom(): ListenTogetherResponse = post("/listen/create")

    /**
     * moreIds is comma-joined like the ids of songDetails, and timeMs goes as a decimal number.
     */
    suspend fun listenTogetherCreateMultiRoom(songId: Long, moreIds: List<Long>, timeMs: Long): ListenTogetherResponse =
        post("/listen/create-multi", "songId" to songId, "moreIds" to moreIds.joinToString(","), "timeMs" to timeMs)

    suspend fun listenTogetherAccept(roomId: String, inviterId: Long): ListenTogetherResponse =
        post("/listen/accept", "roomId" to roomId, "inviterId" to inviterId)

    suspend fun listenTogetherRoomCheck(roomId: String): ListenTogetherResponse = get("/listen/check", "roomId" to roomId)

    suspend fun listenTogetherStatus(): ListenTogetherResponse = get("/listen/status")

    suspend fun listenTogetherPlaylist(roomId: String): ListenTogetherResponse = get("/listen/playlist", "roomId" to roomId)

    suspend fun listenTogetherHeartbeat(
        roomId: String,
        trackId: Long,
        action: String,
        progressMillis: Long,
    ): ListenTogetherResponse = post(
        "/listen/heartbeat",
        "roomId" to roomId,
        "trackId" to trackId,
        "action" to action,
        "progressMillis" to progressMillis,
    )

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
    ): ListenTogetherResponse = post(
        "/listen/sync-list",
        "roomId" to roomId,
        "commandType" to commandType,
        "versions" to json.encodeToString(versions),
        "playMode" to playMode,
        "anchorSongId" to anchorSongId,
        "anchorPosition" to anchorPosition,
        "trackIds" to trackIds.joinToString(","),
        "displayTrackIds" to displayTrackIds.joinToString(","),
    )

    /**
     * Every argument goes into the form as text. clientSequence is passed through unchanged, since
     * this class keeps no counter of its own.
     */
    suspend fun listenTogetherPlayCommand(
        roomId: String,
        commandType: String,
        progressMillis: Long,
        playStatus: String,
        targetSongId: Long,
        targetTrackId: Long,
        clientSequence: Long,
    ): ListenTogetherResponse = post(
        "/listen/command",
        "roomId" to roomId,
        "commandType" to commandType,
        "progressMillis" to progressMillis,
        "playStatus" to playStatus,
        "targetSongId" to targetSongId,
        "targetTrackId" to targetTrackId,
        "clientSequence" to clientSequence,
    )

    suspend fun listenTogetherEnd(roomId: String): ListenTogetherResponse = post("/listen/end", "roomId" to roomId)

    // A refresh adds the time, so no cached answer can be given; null parameters are not sent.
    private fun freshness(refresh: Boolean): Long? = if (refresh) getTimeMillis() else null

    /**
     * Trailing slashes are trimmed from baseUrl, so a base ending in a slash does not double the
     * slash before path. Values go into the query in their text form.
     */
    private suspend inline fun <reified T> get(path: String, vararg parameters: Pair<String, Any?>): T =
        decode(
            client.get(baseUrl.trimEnd('/') + path) {
                parameters.forEach { (name, value) -> if (value != null) parameter(name, value) }
            },
        )

    /**
     * Joins the URL the same way as get, but sends a form-encoded POST body. Each value becomes
     * text through toString, so Booleans go as true or false and Longs as decimals.
     */
    private suspend inline fun <reified T> post(path: String, vararg parameters: Pair<String, Any?>): T =
        decode(
            client.submitForm(
                baseUrl.trimEnd('/') + path,
                Parameters.build {
                    parameters.forEach { (name, value) -> if (value != null) append(name, value.toString()) }
                },
            ),
        )

    // A status outside 2xx throws GatewayHttpException; keys the models lack are skipped.
    private suspend inline fun <reified T> decode(response: HttpResponse): T {
        // The status is checked before the body is read, so an error body is never decoded.
        if (!response.status.isSuccess()) throw GatewayHttpException(response.status.value)
        // A body that does not fit T makes decodeFromString throw.
        return json.decodeFromString(response.bodyAsText())
    }
}
