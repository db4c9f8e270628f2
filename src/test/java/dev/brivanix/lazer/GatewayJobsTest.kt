/*
 * Drives the controller's service jobs against a local music service and checks the state the
 * screens read. The service can fail the next request to one path and counts requests per path,
 * which the tests use to prove caching, debouncing and failure messages. Every controller is
 * started through start and closed afterwards, and the shared playback store is reset because it
 * is global.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.Artist
import kotlinx.coroutines.runBlocking
import lazer.stubs.StubMusicService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service jobs through the controller against the stand-in music service. */
@RunWith(RobolectricTestRunner::class)
class GatewayJobsTest {
    /**
     * JUnit makes a new instance per test, so every test gets a fresh service with clean counters
     * and failures.
     */
    private val stub = StubMusicService().start()
    /**
     * Used only to check the saved session cookie after login and logout.
     */
    private val store = AndroidGatewayStore(RuntimeEnvironment.getApplication())
    private val started = mutableListOf<LazerGatewayController>()

    private fun start(userId: Long? = null) = startOn(stub, userId).also { started += it }

    @After
    fun stop() {
        started.forEach { it.close() }
        stub.stop()
        // The comments test sets a playing track in this global store; the reset keeps it from
        // leaking into later tests.
        LazerPlaybackStateStore.update(LazerPlaybackSnapshot())
    }

    @Test
    fun bootstrapShowsPublicContentThenTheSavedSessionsOwn() {
        val public = start()
        assertEquals("Morning Coastlines", public.featuredPlaylists.first().title)
        assertEquals(stub.catalogue.playlists.getValue(7001).songIds, public.homeTracks.map { it.id })
        assertNull(public.currentUser)
        public.close()
        // A saved session switches home to the user's daily songs and liked set, and the first
        // playlist is the liked-songs one.
        val signedIn = start(1001)
        assertEquals("Aster", signedIn.currentUser?.nickname)
        assertEquals(stub.catalogue.dailySongs(1001), signedIn.homeTracks.map { it.id })
        assertEquals(stub.likedSongs(1001).toSet(), signedIn.likedSongIds)
        assertTrue(signedIn.userPlaylists.first().isLikedSongsPlaylist)
    }

    @Test
    fun aPlaylistLoadsPageByPageUpToTheCapAndIsKeptInTheCache() {
        val c = start()
        val archive = c.featuredPlaylists.first { it.id == 7100L }
        c.openPlaylist(archive)
        await { !c.isPlaylistLoading }
        // Playlist 7100 is longer than the cap, so only its first 1000 songs arrive, over three
        // page requests.
        assertEquals(stub.catalogue.playlists.getValue(7100).songIds.take(1000), c.activePlaylistTracks.map { it.id })
        assertEquals(3, stub.requestCount("/playlists/tracks"))
        c.closePlaylist()
        // With the next page request set to fail, reopening still shows all 1000 tracks and no
        // message.
        stub.failNext("/playlists/tracks")
        c.openPlaylist(archive)
        await { !c.isPlaylistLoading }
        assertEquals(1000, c.activePlaylistTracks.size)
        assertNull(c.message)
        // Leaving a playlist while its tracks are in flight reports no failure.
        val pages = stub.requestCount("/playlists/tracks")
        c.openPlaylist(c.featuredPlaylists.first { it.id == 7002L })
        // This loop waits until a page request for 7002 has gone out, so the close below lands
        // while it is in flight.
        do { idle(); Thread.sleep(50) } while (stub.requestCount("/playlists/tracks") == pages)
        c.closePlaylist()
        // The sleep lets the late answer arrive, and idle runs the main looper, so any message
        // would already be set.
        Thread.sleep(200); idle()
        assertNull(c.message)
        stub.failNext("/playlists/tracks")
        // With the playlist kept open, the same failure now does report a message.
        c.openPlaylist(c.featuredPlaylists.first { it.id == 7002L })
        await { !c.isPlaylistLoading }
        assertEquals(tr("status.playlist_sync_fail"), c.message)
    }

    @Test
    fun anArtistPageShowsTheDetailAndTopSongs() {
        val c = start()
        c.openArtist(Artist(id = 501))
        await { !c.isArtistLoading }
        assertEquals("Mira Vale", c.activeArtist?.name)
        assertEquals(stub.catalogue.artistTopSongs(501).map { it.id }, c.activeArtistTracks.map { it.id })
        // A failing top-songs request fails the whole artist page with a message.
        stub.failNext("/artists/top-songs")
        c.openArtist(Artist(id = 502))
        await { !c.isArtistLoading }
        assertEquals(tr("artist.load_fail"), c.message)
    }

    @Test
    fun searchWaitsForTypingToStopAndFillsInDetails() {
        val c = start()
        c.updateSearchQuery("silver")
        // This is shorter than the debounce, so the first query is replaced before it searches and
        // only one search request is made.
        await(stepMillis = 200) { true }
        c.updateSearchQuery("silver harbor")
        await(stepMillis = 100) { c.searchResults.isNotEmpty() && !c.searching }
        assertEquals(1, stub.requestCount("/songs/search"))
        val first = c.searchResults.first()
        assertEquals("Silver Harbor" to "First Light", first.title to first.album)
        // The duration and album come from the detail lookup, which fills in what the search
        // result lacks.
        assertEquals(6000L, first.durationMillis)
        stub.failNext("/songs/detail")
        c.updateSearchQuery("quiet river")
        await(stepMillis = 100) { c.searchResults.firstOrNull()?.title == "Quiet River" && !c.searching }
        // With details failing, the raw song is kept, and here it has no album.
        assertEquals("", c.searchResults.first().album)
        // A query cleared while the details, or the search itself, are in flight shows no late answer.
        c.updateSearchQuery("silver harbor")
        // The third detail request means this search reached its detail step; the query is cleared
        // right then.
        do { await(stepMillis = 400) { true }; Thread.sleep(50) } while (stub.requestCount("/songs/detail") < 3)
        c.updateSearchQuery("")
        Thread.sleep(200); idle()
        assertEquals(emptyList<LazerTrack>(), c.searchResults)
        c.updateSearchQuery("quiet river")
        // Clearing after the debounce catches the search itself in flight, and its late answer
        // must leave no message.
        await(stepMillis = 400) { true }
        c.updateSearchQuery("")
        Thread.sleep(200); idle()
        assertNull(c.message)
    }

    @Test
    fun likingShowsAtOnceAndIsRolledBackWhenTheServiceFails() {
        val c = start(1001)
        val track = c.homeTracks.first { !c.isSongLiked(it.id) }
        c.toggleSongLiked(track)
        // The like shows before the service answers.
        assertTrue(c.isSongLiked(track.id))
        await { track.id in stub.likedSongs(1001) }
        stub.failNext("/songs/like")
        c.toggleSongLiked(track)
        // The unlike also shows at once, and then the injected failure restores the like and sets
        // a message.
        assertFalse(c.isSongLiked(track.id))
        await { c.message == tr("status.like_fail") }
        assertTrue(c.isSongLiked(track.id))
        // This last toggle removes the like at the service, so the user's liked set is as it was.
        c.toggleSongLiked(track)
        await { track.id !in stub.likedSongs(1001) }
    }

    @Test
    fun lyricsPreferWordTimingAndCarryTheTranslation() {
        val c = start()
        c.loadLyrics(300_001)
        await { !c.lyricsLoading }
        val line = c.lyrics.first()
        assertEquals("I saw the harbor in the morning light", line.text)
        assertEquals(8, line.words.size)
        // The translation is attached to the word-timed line it belongs to.
        assertEquals("晨光里我看见了港湾", line.translation)
        c.loadLyrics(300_010)
        await { !c.lyricsLoading }
        // Song 300_010 has no lyrics, which shows a message instead of lines.
        assertEquals(tr("status.no_lyrics"), c.lyricsMessage)
    }

    @Test
    fun commentsRetryPageLikeAndReply() {
        val c = start(1001)
        // Comments act on the playing track, so the snapshot gets one first.
        LazerPlaybackStateStore.update(LazerPlaybackSnapshot(track = c.homeTracks.first()))
        stub.failNext("/songs/comments")
        c.openSongComments()
        // The injected failure ends the first load, which is why a retry is needed.
        await { c.comments.isEnded }
        c.retrySongComments()
        await { c.comments.comments.size == 20 }
        c.loadMoreSongComments()
        // Paging continues until every comment the total promises has loaded, more than one page
        // of 20.
        await { c.comments.comments.size == c.comments.total && c.comments.total > 20 }
        val target = c.comments.comments.first()
        c.toggleCommentLiked(target)
        // The like count rises before the service answers.
        assertEquals(target.likedCount + 1, c.comments.comments.first().likedCount)
        c.startReply(target)
        c.updateReplyDraft("Same here")
        c.sendReply()
        // The sent reply appears at the top of the list.
        await { c.comments.comments.first().content == "Same here" }
        assertEquals(tr("comment.reply_sent"), c.message)
        // The like given earlier is still on the target after the reply reloads the list.
        assertTrue(c.comments.comments.first { it.commentId == target.commentId }.liked)
    }

    @Test
    fun captchaLoginSendsACodeAndSignsIn() {
        val c = start()
        c.updateLoginPhone("139 0000 0000")
        c.sendCaptcha()
        // This first number makes the service refuse to send a code.
        await { c.loginMessage == tr("login.captcha.send_fail") }
        c.updateLoginPhone("138 0000 0001")
        c.sendCaptcha()
        await { c.captchaSent }
        c.updateLoginCaptcha("0000")
        c.submitCaptchaLogin()
        await { c.loginMessage == tr("login.captcha_fail") }
        // The code the service actually issued is used, after a wrong one was refused.
        c.updateLoginCaptcha(stub.captchaFor("13800000001")!!)
        c.submitCaptchaLogin()
        await { c.currentUser?.nickname == "Aster" }
        // A successful login leaves a session cookie in the store.
        assertNotNull(store.sessionCookie)
    }

    @Test
    fun passwordLoginRefusesAWrongPassword() {
        val c = start()
        c.updateLoginPhone("13800000002")
        c.updateLoginPassword("nope")
        c.submitPasswordLogin()
        await { c.loginMessage == tr("login.password_fail") }
        c.updateLoginPassword("birch-pass")
        c.submitPasswordLogin()
        await { c.currentUser?.nickname == "Birch" }
    }

    @Test
    fun cookieLoginTakesOnlyALiveSession() {
        val c = start()
        // A cookie the service never issued is refused, and nothing is stored.
        c.updateLoginCookie("session=forged")
        c.submitCookieLogin()
        await { c.loginMessage == tr("login.cookie.fail") }
        assertNull(store.sessionCookie)
        // A session the service issued for user 1003 signs that user in.
        c.updateLoginCookie(stub.issueSession(1003))
        c.submitCookieLogin()
        await { c.currentUser?.nickname == "Cedar" }
    }

    @Test
    fun qrLoginFollowsTheScanAndConfirmation() {
        val c = start()
        // Choosing QR login requests a key at once, so the injected failure shows as an error with
        // a retry message.
        stub.failNext("/session/qr/key")
        c.selectLoginMethod(LazerLoginMethod.QR_CODE)
        await { c.qrState == LazerQrLoginState.ERROR && c.loginMessage == tr("login.qr_gen_fail_retry") }
        c.startQrLogin()
        await { c.qrState == LazerQrLoginState.WAITING_FOR_SCAN }
        assertTrue(c.qrImageData!!.startsWith("data:image/png;base64,"))
        // The service expires the key and polling reports it.
        stub.expireQr(stub.latestQrKey()!!)
        await(stepMillis = 200) { c.qrState == LazerQrLoginState.EXPIRED }
        c.startQrLogin()
        await { c.qrState == LazerQrLoginState.WAITING_FOR_SCAN }
        val key = stub.latestQrKey()!!
        // Scanning as user 1004 moves the state on, but signing in waits for confirmation.
        stub.scanQr(key, 1004)
        await(stepMillis = 200) { c.qrState == LazerQrLoginState.WAITING_FOR_CONFIRMATION }
        stub.confirmQr(key)
        await(stepMillis = 200) { c.currentUser?.nickname == "Dune" }
    }

    @Test
    fun logoutEndsTheSessionHereAndAtTheService() {
        val c = start(1001)
        val cookie = store.sessionCookie
        c.logout()
        await { c.message == tr("status.logged_out") }
        assertNull(c.currentUser)
        assertNull(store.sessionCookie)
        // A gateway given the old cookie can no longer restore a session, so logout ended it at
        // the service too.
        val old = NeteaseMusicGateway(MemorySessionStore(cookie), stub.baseUrl)
        assertNull(runBlocking { old.restoreSession() })
    }

    @Test
    fun forceResyncFetchesWhatChangedElsewhere() {
        val public = start()
        // A failing request during resync reports the resync failure.
        stub.failNext("/playlists/top")
        public.forceResync()
        await { public.message == tr("status.resync_fail") }
        public.close()
        val c = start(1001)
        val song = stub.catalogue.songs.keys.last()
        // The like is made through a separate session, so only a resync can bring it to this
        // controller.
        runBlocking { NeteaseMusicGateway(MemorySessionStore(stub.issueSession(1001)), stub.baseUrl).updateSongLiked(song, 1001, true) }
        c.forceResync()
        await { c.message == tr("status.resynced") }
        assertTrue(c.isSongLiked(song))
    }
}
