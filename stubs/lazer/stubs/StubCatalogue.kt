// Part of the stand-in for the online music service (see StubMusicService): the catalogue it builds
// in memory when it starts. Users, artists, albums, songs, lyrics, comments and playlists are made
// from the word lists below, so nothing is read from files.
package lazer.stubs

import java.time.LocalDate

class StubUser(val id: Long, val nickname: String, val phone: String = "", val password: String = "") {
    // Liked song ids, oldest first.
    val liked = LinkedHashSet<Long>()
}

class StubArtist(val id: Long, val name: String)

class StubAlbum(val id: Long, val name: String)

class StubSong(
    val id: Long,
    val name: String,
    val artists: List<StubArtist>,
    val album: StubAlbum,
    val durationMillis: Long,
    val translation: String?,
    val lyricWords: List<Pair<String, String>>,
    val translated: Boolean,
    val wordTimed: Boolean,
)

class StubPlaylist(
    val id: Long,
    val name: String,
    val creatorId: Long,
    val description: String,
    val songIds: List<Long>,
    val playCount: Long,
    val specialType: Int = 0,
)

class StubComment(
    val id: Long,
    val userId: Long,
    val content: String,
    val time: Long,
    val baseLikes: Int,
    val location: String,
    val repliedTo: StubComment? = null,
) {
    val likedBy = HashSet<Long>()
    val likes: Int get() = baseLikes + likedBy.size
}

class StubCatalogue(private val startedAt: Long = System.currentTimeMillis()) {
    val users = LinkedHashMap<Long, StubUser>()
    val artists = LinkedHashMap<Long, StubArtist>()
    val songs = LinkedHashMap<Long, StubSong>()
    val playlists = LinkedHashMap<Long, StubPlaylist>()
    private val comments = HashMap<Long, MutableList<StubComment>>()

    init {
        listOf(
            StubUser(1001, "Aster", "13800000001", "aster-pass"),
            StubUser(1002, "Birch", "13800000002", "birch-pass"),
            StubUser(1003, "Cedar", "13800000003", "cedar-pass"),
            StubUser(1004, "Dune", "13800000004", "dune-pass"),
            StubUser(2001, "Lazer Radio"),
            StubUser(2002, "Night Shift Editors"),
        ).forEach { users[it.id] = it }
        COMMENTERS.forEachIndexed { index, name -> users[3001L + index] = StubUser(3001L + index, name) }
        ARTISTS.forEachIndexed { index, name -> artists[501L + index] = StubArtist(501L + index, name) }
        val artistList = artists.values.toList()
        for (k in 0 until SONG_COUNT) {
            val adjective = k % 12
            val noun = (k / 12) % 12
            val take = k / 144
            val artist = artistList[k % artistList.size]
            val albumIndex = (k % artistList.size) * 3 + (k / artistList.size) % 3
            val song = StubSong(
                id = FIRST_SONG_ID + k,
                name = "${ADJECTIVES[adjective]} ${NOUNS[noun]}" + if (take > 0) " (Take ${take + 1})" else "",
                artists = if (k % 6 == 5) listOf(artist, artistList[(k + 3) % artistList.size]) else listOf(artist),
                album = StubAlbum(601L + albumIndex, ALBUMS[albumIndex % ALBUMS.size] + if (albumIndex >= ALBUMS.size) " II" else ""),
                durationMillis = 6_000L + (k * 7_919L) % 10_000L / 10 * 10,
                translation = if (k % 5 == 0) "${ADJECTIVES_ZH[adjective]}的${NOUNS_ZH[noun]}" else null,
                // Instrumental songs (every tenth) have no lyrics.
                lyricWords = if (k % 10 == 9) emptyList() else (0 until 4 + k % 3).map { line ->
                    val template = (k + line) % LINES.size
                    LINES[template].first.replace("%", NOUNS[noun].lowercase()) to
                        LINES[template].second.replace("%", NOUNS_ZH[noun])
                },
                translated = k % 2 == 0,
                wordTimed = k % 3 != 2,
            )
            songs[song.id] = song
        }
        val main = songs.keys.take(144)
        PLAYLISTS.forEachIndexed { p, name ->
            val ids = (0 until 24 + p * 3).map { main[(p * 37 + it * 11) % main.size] }.distinct()
            val playlist = StubPlaylist(7001L + p, name, 2001L + p % 2, "Picked by hand, $name.", ids, 1_000_000L - p * 50_000L)
            playlists[playlist.id] = playlist
        }
        playlists[7100L] = StubPlaylist(7100L, "The Complete Archive", 2001L, "Every song, every take.", songs.keys.toList(), 725_000L)
        users.values.filter { it.phone.isNotEmpty() }.forEach { user ->
            main.filter { (it + user.id) % 9 == 0L }.forEach { user.liked += it }
            playlists[user.id * 10] = StubPlaylist(user.id * 10, "${user.nickname}'s Liked Songs", user.id, "", emptyList(), 0L, 5)
            listOf("Road Trip", "Late Night").forEachIndexed { index, title ->
                val ids = (0 until 15).map { main[((user.id + index * 53 + it * 7) % main.size).toInt()] }.distinct()
                playlists[user.id * 10 + 1 + index] = StubPlaylist(user.id * 10 + 1 + index, title, user.id, "", ids, 0L)
            }
        }
    }

    fun songsOf(playlist: StubPlaylist): List<Long> =
        if (playlist.specialType == 5) users.getValue(playlist.creatorId).liked.reversed() else playlist.songIds

    fun userPlaylists(userId: Long): List<StubPlaylist> = playlists.values.filter { it.creatorId == userId }

    fun topPlaylists(): List<StubPlaylist> =
        playlists.values.filter { it.creatorId !in users || users.getValue(it.creatorId).phone.isEmpty() }
            .sortedByDescending { it.playCount }

    // Today's picks move with the user and the day.
    fun dailySongs(userId: Long): List<Long> {
        val seed = userId * 31 + LocalDate.now().toEpochDay()
        val main = songs.keys.take(144)
        return (0 until 24).map { main[((seed + it * 13) % main.size).toInt()] }.distinct().take(20)
    }

    fun dailyPlaylists(userId: Long): List<StubPlaylist> {
        val seed = (userId + LocalDate.now().toEpochDay()).toInt()
        val public = topPlaylists().filter { it.id != 7100L }
        return public.indices.map { public[(it + seed) % public.size] }.take(6)
    }

    // Popularity counts every user's like, so it moves with likes.
    fun artistTopSongs(artistId: Long): List<StubSong> =
        songs.values.filter { song -> song.artists.any { it.id == artistId } }
            .sortedByDescending { song -> users.values.count { song.id in it.liked } * 100 + (song.id * 7) % 100 }
            .take(50)

    fun search(keywords: String): List<StubSong> {
        val tokens = keywords.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        return songs.values.filter { song ->
            val text = "${song.name} ${song.artists.joinToString(" ") { it.name }} ${song.album.name} ${song.translation.orEmpty()}"
                .lowercase()
            tokens.all { it in text }
        }
    }

    // Line starts spread over the song; [lrc, tlyric, yrc], each null when the song has none.
    fun lyrics(song: StubSong): List<String?> {
        if (song.lyricWords.isEmpty()) return listOf(null, null, null)
        val step = (song.durationMillis - 1_000L) / song.lyricWords.size
        val starts = song.lyricWords.indices.map { 500L + it * step }
        fun lrc(texts: List<String>) = texts.indices.joinToString("\n") { i ->
            val start = starts[i]
            "[%02d:%02d.%02d]%s".format(start / 60_000, start / 1_000 % 60, start % 1_000 / 10, texts[i])
        }
        val yrc = song.lyricWords.indices.joinToString("\n") { i ->
            val words = song.lyricWords[i].first.split(" ")
            val each = step * 9 / 10 / words.size
            "[${starts[i]},${step * 9 / 10}]" + words.indices.joinToString("") { w ->
                "(${starts[i] + w * each},$each,0)${words[w]}" + if (w < words.lastIndex) " " else ""
            }
        }
        return listOf(
            lrc(song.lyricWords.map { it.first }),
            if (song.translated) lrc(song.lyricWords.map { it.second }) else null,
            if (song.wordTimed) yrc else null,
        )
    }

    // A song's comments, newest first; made the first time the song is asked for.
    fun comments(song: StubSong): MutableList<StubComment> = comments.getOrPut(song.id) {
        val k = (song.id - FIRST_SONG_ID).toInt()
        val made = mutableListOf<StubComment>()
        for (j in 0 until 22 + k % 17) {
            val userId = 3001L + (k + j) % COMMENTERS.size
            val repliedTo = made.lastOrNull()?.takeIf { j % 7 == 3 }
            made += StubComment(
                id = song.id * 1_000 + j + 1,
                userId = userId,
                content = if (repliedTo != null) "@${users.getValue(repliedTo.userId).nickname} agreed, ${song.name} says it all."
                else COMMENTS[(k + j) % COMMENTS.size].replace("%", song.name),
                time = startedAt - (j + 1) * 3_600_000L - k * 60_000L,
                baseLikes = (k * 31 + j * 17) % 240,
                location = LOCATIONS[(k + j) % LOCATIONS.size],
                repliedTo = repliedTo,
            )
        }
        made.sortedByDescending { it.time }.toMutableList()
    }

    companion object {
        const val FIRST_SONG_ID = 300_001L
        const val SONG_COUNT = 1_200
        private val ADJECTIVES = listOf("Silver", "Quiet", "Golden", "Northern", "Paper", "Electric", "Midnight", "Hollow", "Velvet", "Distant", "Amber", "Glass")
        private val ADJECTIVES_ZH = listOf("银色", "安静", "金色", "北方", "纸做", "电光", "午夜", "空心", "丝绒", "遥远", "琥珀", "玻璃")
        private val NOUNS = listOf("Harbor", "Lanterns", "River", "Orbit", "Garden", "Signal", "Tide", "Meadow", "Echo", "Compass", "Skyline", "Ember")
        private val NOUNS_ZH = listOf("港湾", "灯笼", "河流", "轨道", "花园", "信号", "潮汐", "草地", "回声", "指南针", "天际线", "余烬")
        private val ARTISTS = listOf("Mira Vale", "The Low Tides", "Kenji Aoyama", "Lumen Choir", "Oskar Brandt", "Nova Reyes", "Saffron Arcade", "Iris and the Fog")
        private val ALBUMS = listOf("First Light", "Low Season", "Open Water", "Night Market", "Small Hours", "Field Notes", "Paper Moons", "Long Division", "Coastlines", "Static Bloom", "Blue Hour", "North Window")
        private val PLAYLISTS = listOf("Morning Coastlines", "Rainy Window", "Late Train Home", "Focus Hours", "Sunday Kitchen", "Night Drive", "Quiet Study", "City Lights", "Slow Dance", "Road to the Sea", "Winter Tea", "After Midnight")
        private val COMMENTERS = listOf("Juniper", "Quill", "Marlow", "Sable", "Wren", "Tamsin", "Orrin", "Lark", "Ivo", "Posy")
        private val LOCATIONS = listOf("Shanghai", "Chengdu", "Hangzhou", "Guangzhou", "Beijing", "Xiamen")
        private val LINES = listOf(
            "I saw the % in the morning light" to "晨光里我看见了%",
            "We followed the % home" to "我们跟随%回家",
            "Every % remembers your name" to "每一个%都记得你的名字",
            "Somewhere the % is calling" to "远方的%在呼唤",
            "Stay until the % fades" to "留下来直到%消散",
            "And the % sings again" to "而%再次歌唱",
        )
        private val COMMENTS = listOf(
            "% plays on every long walk of mine.",
            "The second verse of % gets me every time.",
            "Found % by chance and never left.",
            "Who else has % on repeat tonight?",
            "% sounds like the end of summer.",
            "The quiet part of % is the best part.",
            "My sister sent me %, now I send it to you.",
        )
    }
}
