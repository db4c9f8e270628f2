/*
 * Drives the full app UI against a stub music service. The app is signed in by storing a stub
 * session cookie before the UI is built. Tests then work the player, lyrics, queue, comments, each
 * sign-in method, scanning and listen together through clicks, touches and answered activity
 * results. Screens are found by translated labels through tr. Each check reads the controller, the
 * player snapshot, the clipboard or the stub's own records, and teardown stops playback and closes
 * the UI after every test.
 */
package dev.brivanix.lazer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.semantics.SemanticsActions
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherInvite
import dev.brivanix.lazer.gateway.model.listenTogetherCreatedRoomId
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import lazer.stubs.StubDocumentsProvider
import lazer.stubs.StubFlacFiles
import lazer.stubs.StubMusicService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player, lyrics, sheets, sign-in, scanning and listen together, by touch from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class PlayerScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh stub with its own catalogue,
     * likes and rooms.
     */
    private val stub = StubMusicService().start()
    private lateinit var ui: LazerUi
    private val c get() = ui.controller
    private val playing get() = c.player.snapshot.value
    /**
     * Text of the clipboard's first item, or null when nothing was copied.
     */
    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    private fun start(userId: Long? = 1001) {
        // The cookie must be stored before LazerUi starts so that the app opens signed in. A null
        // userId leaves it signed out.
        userId?.let { AndroidGatewayStore(app).sessionCookie = stub.issueSession(it) }
        ui = LazerUi(stub)
    }

    /** Plays a track of today's with lyrics from the home page, pauses it from the bar and opens the player. */
    private fun openPlayer(): LazerTrack {
        // Picks the first home track whose catalogue song has a non-empty lyricWords, so the
        // lyrics tests have lines to show.
        val track = c.homeTracks.first { stub.catalogue.songs.getValue(it.id).lyricWords.isNotEmpty() }
        ui.click(track.title)
        ui.waitFor { playing.track == track && playing.isPlaying && ui.shows(tr("player.pause")) }
        ui.click(tr("player.pause"))
        ui.waitFor { !playing.isPlaying }
        ui.click(tr("player.open"))
        return track
    }

    /** The queue's track after (or before) the playing one. */
    private fun neighbour(step: Int) = c.player.currentQueue().let { queue ->
        queue[(queue.indexOfFirst { it.id == playing.track?.id } + step).mod(queue.size)].id
    }

    /**
     * Sign-in is complete only once a user is set and the login screen has closed.
     */
    private fun signIn() = ui.waitFor { c.currentUser != null && !c.loginVisible }

    private fun scan(text: String) {
        ui.click(tr("scan.open"))
        // Answers the scanner intent with the scanned text in SCAN_RESULT.
        ui.answer("com.google.zxing.client.android.SCAN", Intent().putExtra("SCAN_RESULT", text))
    }

    /**
     * Drains started activities until one has the action. If none does, the sequence ends at null
     * and first throws.
     */
    private fun started(action: String) = generateSequence { shadowOf(ui.activity).nextStartedActivity }.first { it.action == action }

    private fun roomOf(userId: Long, multi: Boolean): ListenTogetherInvite {
        // Creates the room as another user through its own gateway. A multi room starts with the
        // first catalogue song and queues the next id.
        val gateway = NeteaseMusicGateway(MemorySessionStore(stub.issueSession(userId)), stub.baseUrl)
        val first = stub.catalogue.songs.keys.first()
        val room = runBlocking {
            if (multi) gateway.listenTogetherCreateMultiRoom(first, listOf(first + 1), 0) else gateway.listenTogetherCreateRoom()
        }
        return ListenTogetherInvite(room.listenTogetherCreatedRoomId()!!, userId)
    }

    @After
    fun close() {
        c.player.stopAndClearSession()
        ui.close()
    }

    @Test
    fun playPauseSeekNextPreviousAndPlayMode() {
        start()
        openPlayer()
        val bar = ui.node(tr("player.seek")).boundsInWindow
        ui.touch(bar.left + bar.width / 2, bar.center.y)
        // Touching the middle of the seek bar seeks to exactly half the duration.
        ui.waitFor { playing.positionMillis == playing.track!!.durationMillis / 2 }
        // The test's audio output runs a resumed track through at once, so the playing state may be brief.
        var played = false
        // Unconfined collects on the emitting thread, so even a brief playing state is seen.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { c.player.snapshot.collect { if (it.isPlaying) played = true } }
        ui.click(tr("player.play"))
        ui.waitFor { played }
        watch.cancel()
        ui.screenshot("player")
        // Repeat one keeps each track in place, as the test's audio output runs tracks through at once.
        ui.click(tr("player.mode.loop"))
        // neighbour is read before each click, so the target follows the queue's order at that
        // moment.
        val next = neighbour(1)
        ui.click(tr("player.next"))
        ui.waitFor { playing.track?.id == next }
        val previous = neighbour(-1)
        ui.click(tr("player.previous"))
        ui.waitFor { playing.track?.id == previous }
        // The mode outlives the closed player; the bar's previous, as the player's, goes back in order.
        ui.click(tr("player.close"))
        val before = neighbour(-1)
        ui.click(tr("player.previous"))
        ui.waitFor { playing.track?.id == before }
        ui.click(tr("player.open"))
        // Repeat one and then shuffle cycle the mode button back to loop, which node then finds.
        listOf("repeat_one", "shuffle").forEach { ui.click(tr("player.mode.$it")) }
        ui.node(tr("player.mode.loop"))
    }

    @Test
    fun lyricsFollowPlaybackAndSelectedLinesCopy() {
        start()
        openPlayer()
        ui.waitFor { c.lyrics.isNotEmpty() }
        val lines = c.lyrics
        val firstAt = ui.node(lines[0].text).boundsInWindow.center.y
        ui.click(lines[1].text)
        ui.waitFor { kotlin.math.abs(ui.node(lines[1].text).boundsInWindow.center.y - firstAt) < 4f }
        assertEquals(lines[1].startMillis, playing.positionMillis)
        ui.longClick(lines[0].text)
        ui.click(lines[2].text)
        ui.screenshot("lyrics")
        ui.click(tr("song.copy.confirm"))
        assertEquals(lines.take(3).joinToString("\n") { it.text }, clip)
    }

    @Test
    fun likeSaveCoverAndCopySongInfo() {
        start()
        val track = openPlayer()
        // Liking toggles, so the check is only that membership flipped.
        val liked = track.id in stub.likedSongs(1001)
        ui.click(tr("player.like"))
        ui.waitFor { (track.id in stub.likedSongs(1001)) != liked }
        val folder = File(app.cacheDir, "Pictures").apply { mkdirs() }
        // An empty file for the documents provider to hand back as the save target.
        val target = File(folder, "cover.png").apply { writeBytes(ByteArray(0)) }
        StubDocumentsProvider.register(app, folder)
        ui.longClick(tr("player.cover"))
        ui.click(tr("cover.save.confirm"))
        ui.answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(StubDocumentsProvider.documentUri(folder, target)))
        ui.waitFor { c.message == tr("cover.save.success", track.title) }
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", target.readBytes().copyOfRange(1, 4).decodeToString())
        ui.longClick(track.title)
        ui.click(tr("song.copy.confirm"))
        // A long click on the title copies the title with the artist.
        assertEquals("${track.title} - ${track.artist}", clip)
        ui.node(tr("song.copy.done"))
    }

    @Test
    fun queuePlayAtRemoveMoveAndAddLocalFiles() {
        start()
        openPlayer()
        val queue = { c.player.currentQueue() }
        // Repeat one keeps the track played at in place: the test's audio output runs tracks through at once.
        ui.click(tr("player.mode.loop"))
        ui.click(tr("player.queue"))
        val third = queue()[2]
        ui.click(third.title)
        ui.waitFor { playing.track?.id == third.id }
        val before = queue()
        // The first row's button is the last found, as rows are searched topmost first.
        ui.all(tr("player.queue.remove"), SemanticsActions.OnClick).last().config[SemanticsActions.OnClick].action!!()
        ui.settle()
        // Removing the first row drops the queue's first track.
        assertEquals(before.drop(1), queue())
        val row = ui.node(queue()[1].title, SemanticsActions.OnClick).boundsInWindow
        val dp = ui.activity.resources.displayMetrics.density
        // Touches 24 dp in from the row's right edge and drags two rows down. After the removal
        // the queue begins [b1, b2, b3, b4], so b2 lands after b4.
        ui.touch(row.right - 24 * dp, row.center.y, dy = row.height * 2)
        assertEquals(listOf(before[1], before[3], before[4], before[2]), queue().take(4))
        // With touch exploration on, rows expose custom accessibility actions, and the move-down
        // action is used below.
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        ui.click(tr("common.back"))
        ui.click(tr("player.queue"))
        val moved = queue()[0]
        ui.node(moved.title, SemanticsActions.CustomActions).config[SemanticsActions.CustomActions]
            .first { it.label == tr("player.queue.move_down") }.action()
        // Move down takes the first track to index 1.
        ui.waitFor { queue()[1] == moved }
        val music = File(app.cacheDir, "shared/Music").apply { mkdirs() }
        val file = StubFlacFiles.write(File(music, "a.flac"), 2, mapOf("TITLE" to "Alpha", "ARTIST" to "Ana"))
        StubDocumentsProvider.register(app, music)
        ui.click(tr("player.queue.open_local_audio"))
        // Picking the file through the documents provider replaces the queue with that one track.
        ui.answer(Intent.ACTION_OPEN_DOCUMENT, Intent().apply { clipData = ClipData.newRawUri(null, StubDocumentsProvider.documentUri(music, file)) })
        ui.waitFor { queue().map { it.title } == listOf("Alpha") }
        ui.node("Alpha")
    }

    @Test
    fun commentsRetryLikeReplyCancelAndMore() {
        start()
        openPlayer()
        // The likes of the sheet's song.
        val stored = { stub.catalogue.comments(stub.catalogue.songs.getValue(c.comments.songId)) }
        // The first comments request fails, so the sheet shows retry, and retrying loads a page of
        // 20.
        stub.failNext("/songs/comments")
        ui.click(tr("comment.title"))
        ui.click(tr("comment.retry"))
        ui.waitFor { c.comments.comments.size == 20 }
        val first = c.comments.hotComments.ifEmpty { c.comments.comments }.first()
        // Once the first row shows, its like is the last found, as rows are searched topmost first.
        ui.node(first.content)
        ui.all(tr("comment.like"), SemanticsActions.OnClick).last().config[SemanticsActions.OnClick].action!!()
        ui.waitFor { 1001L in stored().first { it.id == first.commentId }.likedBy }
        ui.click(first.content)
        // Clicking a comment makes it the reply target. The sent reply must come first both in the
        // stub's store and in the sheet.
        ui.type(tr("comment.reply_hint"), "Same here")
        ui.click(tr("comment.reply_send"))
        ui.waitFor { stored().first().content == "Same here" && c.comments.comments.first().content == "Same here" }
        ui.click(first.content)
        // Cancelling clears the reply target.
        ui.click(tr("comment.reply_cancel"))
        assertNull(c.replyTarget)
        ui.click(tr("comment.more"))
        // More keeps loading until the sheet holds every stored comment.
        ui.waitFor { c.comments.comments.size == stored().size }
    }

    private fun openLogin(method: String) {
        // No session cookie is stored, so the Me tab offers sign-in.
        start(null)
        ui.click(LazerRootDestination.ME.label)
        ui.click(tr("login.sign_in"))
        ui.click(tr("login.method.$method"))
    }

    @Test
    fun loginByCaptchaAfterAnEmptyPhone() {
        openLogin("captcha")
        // Sending with no phone shows the required prompt first. The code is then read from the
        // stub's records.
        ui.click(tr("login.captcha.send"))
        ui.node(tr("login.captcha.phone_required"))
        ui.type(tr("login.phone"), "13800000001")
        ui.click(tr("login.captcha.send"))
        ui.waitFor { stub.captchaFor("13800000001") != null }
        ui.type(tr("login.captcha.code"), stub.captchaFor("13800000001")!!)
        ui.click(tr("login.sign_in"))
        signIn()
    }

    @Test
    fun loginByPasswordAfterAnEmptyPassword() {
        openLogin("password")
        // A phone with no password is caught first, and this phone with this password signs in as
        // user 1002.
        ui.type(tr("login.phone"), "13800000002")
        ui.click(tr("login.sign_in"))
        ui.node(tr("login.password_required"))
        ui.type(tr("login.pw.password"), "birch-pass")
        ui.click(tr("login.sign_in"))
        signIn()
        assertEquals(1002L, c.currentUser?.userId)
    }

    @Test
    fun loginByCookieAfterAnEmptyCookie() {
        openLogin("cookie")
        ui.click(tr("login.sign_in"))
        ui.node(tr("login.cookie.required"))
        // A cookie issued by the stub for user 1003 signs in as that user.
        ui.type(tr("login.cookie.label"), stub.issueSession(1003))
        ui.click(tr("login.sign_in"))
        signIn()
        assertEquals(1003L, c.currentUser?.userId)
    }

    @Test
    fun loginByQrAfterAnExpiredCode() {
        openLogin("qr")
        ui.node(tr("login.qr.waiting"))
        // The expired code is replaced by a new key. Scanning it as user 1004 shows the scanned
        // state, and confirming signs in.
        stub.expireQr(stub.latestQrKey()!!)
        ui.click(tr("login.qr.regenerate"))
        ui.node(tr("login.qr.waiting"))
        val key = stub.latestQrKey()!!
        stub.scanQr(key, 1004)
        ui.node(tr("login.qr.scanned"))
        stub.confirmQr(key)
        signIn()
        assertEquals(1004L, c.currentUser?.userId)
    }

    @Test
    fun scanLoginQrAndInvite() {
        start()
        // A sign-in QR from the service is confirmed and handed on as a VIEW intent with the same
        // URL.
        val login = "${stub.baseUrl}/session/qr/scan?key=k1"
        scan(login)
        ui.click(tr("scan.login.confirm"))
        assertEquals(login, started(Intent.ACTION_VIEW).dataString)
        val invite = roomOf(1002, multi = false)
        // An invite link for another user's room joins that room.
        scan(invite.shareUrl(0))
        ui.waitFor { c.listenTogether?.roomId == invite.roomId }
        ui.node(tr("listen_together.room", invite.roomId))
        // Text that is neither kind of code shows the unknown-code message.
        scan("not a code")
        ui.node(tr("scan.unknown"))
    }

    @Test
    fun logout() {
        start()
        ui.click(LazerRootDestination.ME.label)
        ui.click(tr("me.logout"))
        // Logging out clears the current user and shows the logged-out status.
        ui.waitFor { c.currentUser == null }
        ui.node(tr("status.logged_out"))
    }

    @Test
    fun listenTogetherCreateShareEndAndJoinByInvite() {
        start()
        ui.click(tr("listen_together.open"))
        ui.click(tr("listen_together.create"))
        ui.waitFor { c.listenTogether?.connection == LazerListenTogetherConnection.CONNECTED }
        ui.click(tr("listen_together.share"))
        // Sharing wraps the room's URL in a chooser, and the inner intent carries it as
        // EXTRA_TEXT.
        val shared = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(c.listenTogetherShareUrl, shared.getStringExtra(Intent.EXTRA_TEXT))
        val room = stub.roomOf(1001)!!
        ui.click(tr("listen_together.end"))
        // Ending closes the room on the stub's side.
        ui.waitFor { room.closed }
        ui.node(tr("listen_together.ended"))
        val invite = roomOf(1003, multi = true)
        ui.click(tr("listen_together.open"))
        // The invite is typed as room id and inviter id separated by a space. Joining the multi
        // room shows its two queued songs.
        ui.type(tr("listen_together.invite_placeholder"), "${invite.roomId} ${invite.inviterId}")
        ui.click(tr("listen_together.join"))
        ui.waitFor { c.listenTogetherRoomQueue.size == 2 }
        ui.node(c.listenTogetherRoomQueue[1].title)
        ui.click(tr("listen_together.end"))
        // Ending a joined room removes this user from its members, leaves no current room with
        // that id, and hides the sheet.
        ui.waitFor { 1001L !in stub.room(invite.roomId)!!.members }
        assertNotEquals(invite.roomId, c.listenTogether?.roomId)
        assertTrue(!c.isListenTogetherVisible)
    }
}
