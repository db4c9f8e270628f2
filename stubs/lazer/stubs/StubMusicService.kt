// Stands in for the online music service, which can't be had here. A small HTTP server on this
// machine (the JDK's HttpServer, bound to 127.0.0.1 only) answers the paths NeteaseMusicGateway
// calls, in the JSON its models decode. It builds its catalogue in memory (StubCatalogue) and keeps
// what the app changes: sessions by cookie, likes, comments and replies, captcha codes, QR keys
// (801 waiting, 802 scanned, 803 confirmed, 800 expired), listen-together rooms with members,
// playlist versions, play commands and heartbeats (status 488 once a room is closed). Each song
// streams as a generated WAV tone. Tests drive the parts a person would do (scanning a QR code,
// closing a room elsewhere, a failing request) through the methods below.
package lazer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class StubRoom(val id: String, val multi: Boolean, val hostId: Long) {
    val members = LinkedHashSet<Long>()
    var closed = false
    var commandType = ""
    var playStatus = "PAUSE"
    var progressMillis = 0L
    var clientSequence = 0L
    var targetSongId = 0L
    var playMode = "ORDER_LOOP"
    var trackIds = emptyList<Long>()
    val versions = LinkedHashMap<Long, Long>()
    // The last heartbeat of each member: track id, "PLAY" or "PAUSE", and progress.
    val heartbeats = HashMap<Long, Triple<Long, String, Long>>()
}

class StubQrKey(val key: String, val createdAt: Long) {
    var code = 801
    var userId = 0L
}

private class StubFailure(val code: Int, message: String) : Exception(message)

private class Reply(
    val status: Int,
    val type: String,
    val body: ByteArray,
    val cookie: String? = null,
)

class StubMusicService {
    val catalogue = StubCatalogue()
    private val lock = Any()
    private var server: HttpServer? = null
    private val sessions = HashMap<String, Long>()
    private val captchas = HashMap<String, String>()
    private val qrKeys = LinkedHashMap<String, StubQrKey>()
    private val rooms = LinkedHashMap<String, StubRoom>()
    private val userRooms = HashMap<Long, String>()
    private val failures = HashMap<String, Int>()
    private val requests = HashMap<String, Int>()
    private var nextId = 1L

    // Called with a line a person running the stand-in needs, such as a captcha code.
    var log: (String) -> Unit = {}

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(port: Int = 0): StubMusicService {
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        started.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        started.executor = Executors.newCachedThreadPool()
        started.start()
        server = started
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdown()
        server = null
    }

    // Controls for tests; each acts on the in-memory state.
    fun captchaFor(phone: String): String? = synchronized(lock) { captchas[phone] }

    // A Cookie header for a fresh session of the user, as another device would hold it.
    fun issueSession(userId: Long): String = synchronized(lock) { "session=" + newSession(userId) }

    fun latestQrKey(): String? = synchronized(lock) { qrKeys.keys.lastOrNull() }

    fun scanQr(key: String, userId: Long) = synchronized(lock) {
        qrKeys.getValue(key).apply { code = 802; this.userId = userId }
        Unit
    }

    fun confirmQr(key: String) = synchronized(lock) { qrKeys.getValue(key).code = 803 }

    fun expireQr(key: String) = synchronized(lock) { qrKeys.getValue(key).code = 800 }

    fun room(roomId: String): StubRoom? = synchronized(lock) { rooms[roomId] }

    fun roomOf(userId: Long): StubRoom? = synchronized(lock) { userRooms[userId]?.let(rooms::get) }

    fun closeRoom(roomId: String) = synchronized(lock) { rooms.getValue(roomId).closed = true }

    // The next request of [path] is answered with [status] and nothing else happens.
    fun failNext(path: String, status: Int = 500) = synchronized(lock) { failures[path] = status }

    fun requestCount(path: String): Int = synchronized(lock) { requests[path] ?: 0 }

    fun likedSongs(userId: Long): List<Long> = synchronized(lock) { catalogue.users.getValue(userId).liked.toList() }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val params = form(exchange.requestURI.rawQuery) + form(body)
        val token = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "session" }?.get(1)
        val reply = synchronized(lock) {
            requests[path] = (requests[path] ?: 0) + 1
            val failure = failures.remove(path)
            try {
                if (failure != null) throw StubFailure(failure, "failure asked for by the test")
                route(path, params, token?.let(sessions::get), token)
            } catch (failed: StubFailure) {
                json(obj("code" to failed.code, "message" to failed.message), failed.code)
            } catch (bad: RuntimeException) {
                json(obj("code" to 400, "message" to bad.toString()), 400)
            }
        }
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        // Audio honours a "bytes=start-" range, so a player can seek without reading from the start.
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it) }
        val start = range?.groupValues?.get(1)?.toInt()?.takeIf { reply.status == 200 && it < reply.body.size } ?: 0
        if (range != null && start > 0) {
            exchange.responseHeaders.add("Content-Range", "bytes $start-${reply.body.size - 1}/${reply.body.size}")
        }
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        // A length of -1 tells the server there is no body; 0 would mean a chunked one.
        exchange.sendResponseHeaders(if (start > 0) 206 else reply.status, (reply.body.size - start).toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(reply.body, start, reply.body.size - start)
    }

    private fun route(path: String, p: Map<String, String>, userId: Long?, token: String?): Reply {
        fun user(): StubUser = catalogue.users[userId ?: throw StubFailure(401, "sign in first")]!!
        fun findSong(id: Long?): StubSong = catalogue.songs[id] ?: throw StubFailure(404, "no such song")
        fun long(name: String): Long = p[name]?.toLongOrNull() ?: throw StubFailure(400, "$name missing")
        fun ids(name: String): List<Long> = p[name].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
        val limit = p["limit"]?.toIntOrNull() ?: 30
        val offset = p["offset"]?.toIntOrNull() ?: 0
        return when {
            path == "/session/status" -> ok("data" to obj(
                "profile" to userId?.let { profile(user()) },
                "account" to userId?.let { obj("id" to it) },
            ))
            path == "/session/captcha" -> {
                val phone = p["phone"].orEmpty()
                if (catalogue.users.values.none { it.phone == phone }) throw StubFailure(404, "unknown phone")
                val code = (1000..9999).random().toString()
                captchas[phone] = code
                log("captcha for $phone: $code")
                ok("data" to true)
            }
            path == "/session/phone" -> {
                val phone = p["phone"].orEmpty()
                val user = catalogue.users.values.firstOrNull { it.phone == phone && p["countryCode"] in listOf(null, "86") }
                    ?: throw StubFailure(404, "unknown phone")
                val captcha = p["captcha"]
                if (captcha != null) {
                    if (captchas[phone] != captcha) throw StubFailure(403, "wrong captcha")
                    captchas.remove(phone)
                } else if (p["password"] != user.password) {
                    throw StubFailure(403, "wrong password")
                }
                signIn(user.id, ok("profile" to profile(user), "account" to obj("id" to user.id)))
            }
            path == "/session/qr/key" -> {
                val key = UUID.randomUUID().toString()
                qrKeys[key] = StubQrKey(key, System.currentTimeMillis())
                ok("data" to obj("unikey" to key))
            }
            path == "/session/qr/image" -> {
                val key = qrKeys[p["key"]]?.key ?: throw StubFailure(404, "no such key")
                val url = "$baseUrl/session/qr/scan?key=$key"
                val image = if (p["dataUri"] == "true") "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(url)) else null
                ok("data" to obj("qrurl" to url, "qrimg" to image))
            }
            path == "/session/qr/check" -> {
                // A key lasts five minutes; a confirmed key signs in once and is then used up.
                val key = qrKeys[p["key"]] ?: return ok("code" to 800, "message" to "expired")
                if (System.currentTimeMillis() - key.createdAt > 300_000L) key.code = 800
                val code = key.code
                if (code == 803) {
                    key.code = 800
                    return signIn(key.userId, ok("code" to 803, "message" to "authorized"))
                }
                ok("code" to code, "message" to mapOf(800 to "expired", 801 to "waiting", 802 to "scanned")[code])
            }
            path == "/session/logout" -> {
                token?.let(sessions::remove)
                Reply(200, JSON, obj("code" to 200).toString().toByteArray(), "session=; Path=/; Max-Age=0")
            }
            path == "/users/detail" -> ok("profile" to profile(catalogue.users[long("uid")] ?: throw StubFailure(404, "no such user")))
            path == "/users/playlists" -> {
                val all = catalogue.userPlaylists(long("uid"))
                ok("more" to (offset + limit < all.size), "playlist" to all.drop(offset).take(limit).map(::playlist))
            }
            path == "/users/liked-ids" -> {
                if (long("uid") != user().id) throw StubFailure(403, "not your likes")
                ok("ids" to user().liked.reversed())
            }
            path == "/songs/like" -> {
                if (long("uid") != user().id) throw StubFailure(403, "not your likes")
                val song = findSong(long("id"))
                user().liked.remove(song.id)
                if (p["like"] == "true") user().liked += song.id
                ok()
            }
            path == "/playlists/top" -> ok("playlists" to catalogue.topPlaylists().take(limit).map(::playlist))
            path == "/playlists/tracks" -> {
                val playlist = catalogue.playlists[long("id")] ?: throw StubFailure(404, "no such playlist")
                if (playlist.specialType == 5 && playlist.creatorId != userId) throw StubFailure(403, "private playlist")
                ok("songs" to catalogue.songsOf(playlist).drop(offset).take(limit).map { song(catalogue.songs[it]!!) })
            }
            path == "/recommend/playlists" -> ok("recommend" to catalogue.dailyPlaylists(user().id).map(::playlist))
            path == "/recommend/songs" -> ok("data" to obj("dailySongs" to catalogue.dailySongs(user().id).map { song(catalogue.songs[it]!!) }))
            path == "/songs/detail" -> ok("songs" to ids("ids").mapNotNull { catalogue.songs[it] }.map(::song))
            // Search answers with a song's name and artists only; songs/detail has the rest.
            path == "/songs/search" -> ok("result" to obj("songs" to catalogue.search(p["keywords"].orEmpty()).take(limit).map {
                obj("id" to it.id, "name" to it.name, "artists" to it.artists.map { artist -> obj("id" to artist.id, "name" to artist.name) })
            }))
            path == "/artists/detail" -> {
                val artist = catalogue.artists[long("id")] ?: throw StubFailure(404, "no such artist")
                ok("data" to obj("artist" to artist(artist)))
            }
            path == "/artists/top-songs" -> {
                if (long("id") !in catalogue.artists) throw StubFailure(404, "no such artist")
                ok("songs" to catalogue.artistTopSongs(long("id")).map(::song))
            }
            path == "/songs/lyrics" -> {
                val (lrc, tlyric, yrc) = catalogue.lyrics(findSong(long("id")))
                ok(
                    "lrc" to lrc?.let { obj("version" to 1, "lyric" to it) },
                    "tlyric" to tlyric?.let { obj("version" to 1, "lyric" to it) },
                    "yrc" to yrc?.let { obj("version" to 1, "lyric" to it) },
                )
            }
            path == "/songs/stream-url" -> {
                val level = p["level"].orEmpty()
                if (level !in SAMPLE_RATES) throw StubFailure(400, "unknown level")
                ok("url" to catalogue.songs[long("id")]?.let { "$baseUrl/audio/${it.id}.wav?level=$level" })
            }
            path.startsWith("/audio/") && path.endsWith(".wav") -> {
                val song = findSong(path.removePrefix("/audio/").removeSuffix(".wav").toLongOrNull())
                // One note per song, within two octaves above A3.
                val frequency = 220.0 * Math.pow(2.0, (song.id % 24) / 12.0)
                Reply(200, "audio/wav", toneWav(frequency, song.durationMillis, SAMPLE_RATES[p["level"]] ?: 16_000))
            }
            path.startsWith("/art/") && path.endsWith(".png") -> Reply(200, "image/png", artworkPng(path))
            path == "/songs/comments" -> {
                val all = catalogue.comments(findSong(long("id")))
                val hot = all.filter { it.likes >= 150 }.sortedByDescending { it.likes }.take(3)
                ok(
                    "total" to all.size,
                    "more" to (offset + limit < all.size),
                    "hotComments" to (if (offset == 0) hot else emptyList()).map { comment(it, userId) },
                    "comments" to all.drop(offset).take(limit).map { comment(it, userId) },
                )
            }
            path == "/comments/like" -> {
                val viewer = user().id
                val comment = catalogue.comments(findSong(long("id"))).firstOrNull { it.id == long("commentId") }
                    ?: throw StubFailure(404, "no such comment")
                if (p["like"] == "true") comment.likedBy += viewer else comment.likedBy -= viewer
                ok()
            }
            path == "/comments/reply" -> {
                val viewer = user().id
                val all = catalogue.comments(findSong(long("id")))
                val target = all.firstOrNull { it.id == long("commentId") } ?: throw StubFailure(404, "no such comment")
                val content = p["content"].orEmpty().trim().ifEmpty { throw StubFailure(400, "empty reply") }
                val reply = StubComment(target.id * 100 + nextId++, viewer, content, System.currentTimeMillis(), 0, "Shanghai", target)
                all.add(0, reply)
                ok("comment" to comment(reply, viewer))
            }
            path.startsWith("/listen/") -> listen(path.removePrefix("/listen/"), p, user())
            else -> throw StubFailure(404, "no such path")
        }
    }

    private fun listen(action: String, p: Map<String, String>, user: StubUser): Reply {
        fun ids(name: String): List<Long> = p[name].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
        fun created(multi: Boolean): StubRoom {
            val room = StubRoom("room-${nextId++}-${UUID.randomUUID().toString().take(6)}", multi, user.id)
            room.members += user.id
            rooms[room.id] = room
            userRooms[user.id] = room.id
            return room
        }
        if (action == "create") return ok("data" to obj("roomId" to created(false).id))
        if (action == "create-multi") {
            val songId = p["songId"]?.toLongOrNull()?.takeIf { it in catalogue.songs } ?: throw StubFailure(404, "no such song")
            val room = created(true)
            room.trackIds = (listOf(songId) + ids("moreIds").filter { it in catalogue.songs }).distinct()
            room.targetSongId = songId
            room.progressMillis = p["timeMs"]?.toLongOrNull() ?: 0L
            room.commandType = "GOTO"
            room.playStatus = "PLAY"
            return ok("data" to obj("roomId" to room.id))
        }
        if (action == "status") {
            val room = userRooms[user.id]?.let(rooms::get)
            if (room?.closed == true) throw StubFailure(488, "room closed")
            val inRoom = room != null && user.id in room.members
            return ok("data" to obj(
                "inRoom" to inRoom,
                "roomId" to room?.id,
                "participants" to (if (inRoom) room!!.members.map { profile(catalogue.users.getValue(it)) } else emptyList()),
            ))
        }
        val room = rooms[p["roomId"]] ?: throw StubFailure(404, "no such room")
        if (room.closed) throw StubFailure(488, "room closed")
        if (action == "accept") {
            val inviter = p["inviterId"]?.toLongOrNull()
            if (inviter !in room.members) throw StubFailure(403, "not invited to this room")
            if (user.id !in room.members && room.members.size >= if (room.multi) 10 else 2) throw StubFailure(403, "room full")
            room.members += user.id
            userRooms[user.id] = room.id
            return ok("data" to obj("roomId" to room.id))
        }
        if (user.id !in room.members) throw StubFailure(403, "not in this room")
        return when (action) {
            "check" -> ok("data" to obj("roomId" to room.id, "hostId" to room.hostId, "memberCount" to room.members.size))
            "playlist" -> ok("data" to obj(
                "commandType" to room.commandType,
                "playStatus" to room.playStatus,
                "progressMillis" to room.progressMillis,
                "clientSequence" to room.clientSequence,
                "targetSongId" to room.targetSongId,
                "playMode" to room.playMode,
                "trackIds" to room.trackIds,
                "versions" to versions(room),
            ))
            "heartbeat" -> {
                room.heartbeats[user.id] = Triple(p["trackId"]?.toLongOrNull() ?: 0L, p["action"].orEmpty(), p["progressMillis"]?.toLongOrNull() ?: 0L)
                ok("data" to obj("roomId" to room.id))
            }
            "sync-list" -> {
                // A list changed from an older version than the room's is refused.
                val sent = Json.parseToJsonElement(p["versions"] ?: "[]").jsonArray.associate {
                    it.jsonObject["userId"]!!.jsonPrimitive.long to it.jsonObject["version"]!!.jsonPrimitive.long
                }
                if (room.versions.any { (userId, version) -> (sent[userId] ?: 0L) < version }) throw StubFailure(409, "playlist changed meanwhile")
                sent.forEach { (userId, version) -> room.versions[userId] = maxOf(room.versions[userId] ?: 0L, version) }
                room.trackIds = ids("trackIds").filter { it in catalogue.songs }.distinct()
                room.playMode = p["playMode"] ?: room.playMode
                ok("data" to obj("versions" to versions(room)))
            }
            "command" -> {
                val sequence = p["clientSequence"]?.toLongOrNull() ?: 0L
                if (sequence <= room.clientSequence) throw StubFailure(409, "stale command")
                room.commandType = p["commandType"].orEmpty()
                room.playStatus = p["playStatus"] ?: room.playStatus
                room.progressMillis = p["progressMillis"]?.toLongOrNull() ?: 0L
                room.targetSongId = p["targetTrackId"]?.toLongOrNull()?.takeIf { it in catalogue.songs } ?: room.targetSongId
                room.clientSequence = sequence
                ok("data" to obj("clientSequence" to sequence))
            }
            // The host's end closes the room; anyone else just leaves it.
            "end" -> {
                if (user.id == room.hostId) room.closed = true else room.members -= user.id
                ok("data" to obj("roomId" to room.id))
            }
            else -> throw StubFailure(404, "no such path")
        }
    }

    private fun newSession(userId: Long): String = UUID.randomUUID().toString().also { sessions[it] = userId }

    private fun signIn(userId: Long, reply: Reply): Reply =
        Reply(reply.status, reply.type, reply.body, "session=${newSession(userId)}; Path=/; Max-Age=2592000; HttpOnly")

    private fun versions(room: StubRoom) = room.versions.map { (userId, version) -> obj("userId" to userId, "version" to version) }

    private fun profile(user: StubUser) = obj("userId" to user.id, "nickname" to user.nickname, "avatarUrl" to "$baseUrl/art/user/${user.id}.png")

    private fun artist(artist: StubArtist) = obj("id" to artist.id, "name" to artist.name, "picUrl" to "$baseUrl/art/artist/${artist.id}.png")

    private fun song(song: StubSong) = obj(
        "id" to song.id,
        "name" to song.name,
        "artists" to song.artists.map(::artist),
        "album" to obj("name" to song.album.name, "picUrl" to "$baseUrl/art/album/${song.album.id}.png"),
        "durationMillis" to song.durationMillis,
        "translations" to listOfNotNull(song.translation),
    )

    private fun playlist(playlist: StubPlaylist) = obj(
        "id" to playlist.id,
        "name" to playlist.name,
        "creator" to profile(catalogue.users.getValue(playlist.creatorId)),
        "description" to playlist.description,
        "coverImgUrl" to "$baseUrl/art/playlist/${playlist.id}.png",
        "trackCount" to catalogue.songsOf(playlist).size,
        "specialType" to playlist.specialType,
    )

    private fun comment(comment: StubComment, viewer: Long?) = obj(
        "commentId" to comment.id,
        "content" to comment.content,
        "time" to comment.time,
        "likedCount" to comment.likes,
        "liked" to (viewer != null && viewer in comment.likedBy),
        "ipLocation" to obj("location" to comment.location),
        "user" to profile(catalogue.users.getValue(comment.userId)),
        "beReplied" to listOfNotNull(comment.repliedTo).map {
            obj("commentId" to it.id, "content" to it.content, "user" to profile(catalogue.users.getValue(it.userId)))
        },
    )

    private fun ok(vararg fields: Pair<String, Any?>): Reply = json(obj("code" to 200, *fields), 200)

    private fun json(body: JsonObject, status: Int) = Reply(status, JSON, body.toString().toByteArray())

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        // Sample rates per AudioQuality level.
        private val SAMPLE_RATES = mapOf("standard" to 16_000, "higher" to 22_050, "exhigh" to 32_000, "lossless" to 44_100, "hires" to 48_000)

        // A later "code" in fields replaces the first one.
        fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (name, value) -> name to element(value) })

        private fun element(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is Iterable<*> -> JsonArray(value.map(::element))
            else -> JsonPrimitive(value.toString())
        }
    }
}
