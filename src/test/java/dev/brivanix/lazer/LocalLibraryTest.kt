/*
 * Exercises the local library against real FLAC files written to the cache directory and exposed
 * as a document tree through StubDocumentsProvider. Tests reach the library in three ways: through
 * AndroidScreenHost, whose picker requests are answered by hand; through the process-wide
 * registry; or through fresh repositories that show what was persisted. Work that blocks runs on a
 * thread while the main looper keeps moving.
 */
package dev.brivanix.lazer

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import dev.brivanix.lazer.gateway.model.ListenTogetherRoomKind
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import lazer.stubs.StubDocumentsProvider
import lazer.stubs.StubFlacFiles
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The local library jobs over a folder of real FLAC files served by the stand-in document provider. */
@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Deleted on construction, so every test starts from an empty folder.
     */
    private val music = File(context.cacheDir, "shared/Music").apply { deleteRecursively() }
    private val tree = StubDocumentsProvider.treeUri(music).toString()

    init {
        StubDocumentsProvider.register(context, music)
    }

    /**
     * Every song gets TITLE and a fixed ARTIST unless tags override them. The 2 comes back as a
     * 2_000 ms duration.
     */
    private fun song(name: String, title: String, tags: Map<String, String> = emptyMap(), cover: ByteArray? = null) =
        StubFlacFiles.write(File(music, name), 2, mapOf("TITLE" to title, "ARTIST" to "Ana") + tags, cover)

    private fun titles(library: AndroidLocalAudioLibraryRepository) = library.state.value.tracks.map { it.title }

    // Robolectric's clock stands still; media3 polls its loader every 100 ms of it, so waiting moves it.
    private fun waitFor(condition: () -> Boolean) {
        // Up to 1_000 rounds, each of 10 ms wall time and 50 ms of looper time, before the test
        // fails.
        repeat(1_000) {
            if (condition()) return
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
        fail("timed out")
    }

    private fun <T> inBackground(block: () -> T): T {
        var result: Result<T>? = null
        // The block runs on another thread while waitFor keeps the looper moving for it. Its
        // result is returned, or its exception rethrown, on the test thread.
        thread { result = runCatching(block) }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    // The start's own message (no service here) must not cross the ones under test.
    private fun settledController() = startController().also { waitFor { it.hasCompletedBootstrap }; it.message = null }

    // The activity's side as MainActivity builds it: the screen host is made in onCreate.
    private fun screenHost(): Pair<Activity, AndroidScreenHost> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val host = AndroidScreenHost(activity.get())
        activity.start().resume()
        return activity.get() to host
    }

    // The system picker is a device: the test answers the request the host made.
    private fun answer(activity: Activity, action: String, result: Intent) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Checking the action first makes the test fail if the host asked for a different screen.
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
    }

    // The registry lives as long as the process, which the tests share.
    @After
    fun forgetRoots() {
        val library = AndroidLocalAudioLibraryRegistry.get(context)
        // Each root is removed through the registry, so the next test's registry starts with none.
        library.state.value.roots.forEach { library.removeRoot(it.uri) }
    }

    @Test
    fun addFolderShowsTracksWithTags() {
        val cover = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 7)
        val tags = mapOf(
            "ALBUM" to "First", "ALBUMARTIST" to "Band", "GENRE" to "Jazz", "DATE" to "2019-05-01",
            "TRACKNUMBER" to "3", "TOTALTRACKS" to "12", "DISCNUMBER" to "1", "TOTALDISCS" to "2",
            "REPLAYGAIN_TRACK_GAIN" to "-6.50 dB", "REPLAYGAIN_TRACK_PEAK" to "0.988", "REPLAYGAIN_ALBUM_GAIN" to "+1.2 dB",
        )
        // The song sits in a subfolder beside a text file and a non-audio mp3. The single track
        // expected shows the scan enters subfolders and skips files it cannot read as audio.
        song("Sub/a.flac", "Alpha", tags, cover)
        File(music, "notes.txt").writeText("not audio")
        File(music, "broken.mp3").writeText("not audio either")
        val (activity, host) = screenHost()
        host.pickLocalAudioLibraryRoot()
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(Uri.parse(tree)))
        val library = AndroidLocalAudioLibraryRegistry.get(context)
        waitFor { library.state.value.tracks.isNotEmpty() }
        assertEquals(listOf(LazerLocalLibraryRoot(tree, "Music")), library.state.value.roots)
        assertEquals(tree, context.contentResolver.persistedUriPermissions.single().uri.toString())
        val track = library.state.value.tracks.single()
        // The document id is the file's path within the tree, beginning with the folder name
        // Music.
        val uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "Music/Sub/a.flac").toString()
        // id and coverUrl are copied from the track because their values are not fixed. The other
        // fields show the parsing: -6.50 dB becomes -6.5, +1.2 dB becomes 1.2, and 2019-05-01
        // gives year 2019.
        val expected = LazerTrack(
            id = track.id, title = "Alpha", artist = "Ana", album = "First", durationMillis = 2_000, coverUrl = track.coverUrl,
            source = LazerTrackSource.LocalFile(uri), replayGain = LazerReplayGainTags(-6.5, 0.988, 1.2),
            albumArtist = "Band", genre = "Jazz", year = 2019, trackNumber = 3, totalTracks = 12, discNumber = 1, totalDiscs = 2,
        )
        assertEquals(expected, track)
        // The cover file written by the scan holds exactly the embedded bytes.
        assertArrayEquals(cover, File(Uri.parse(track.coverUrl).path!!).readBytes())
    }

    @Test
    fun rescanAfterFilesAddedAndRemoved() {
        song("a.flac", "Alpha")
        val gone = song("b.flac", "Beta")
        // addRoot scans before it returns, so the tracks are already present.
        val library = AndroidLocalAudioLibraryRegistry.get(context).apply { inBackground { addRoot(tree) } }
        val alpha = library.state.value.tracks.first()
        gone.delete()
        song("c.flac", "Gamma")
        val (_, host) = screenHost()
        host.rescanLocalAudioLibrary()
        // Since the first scan, b.flac has been deleted and c.flac added.
        waitFor { "Gamma" in titles(library) }
        assertEquals(listOf("Alpha", "Gamma"), titles(library))
        // An unchanged file keeps its track and id; its tags are not read again.
        assertEquals(alpha, library.state.value.tracks.first())
    }

    @Test
    fun removeFolderKeepsTracksOfAnotherRootAndSurvivesRestart() {
        song("a.flac", "Alpha")
        song("Sub/b.flac", "Beta")
        val sub = StubDocumentsProvider.treeUri(File(music, "Sub"), music).toString()
        // The second root lies inside the first, so b.flac is reachable from both.
        val library = AndroidLocalAudioLibraryRepository(context).apply { inBackground { addRoot(tree); addRoot(sub) } }
        assertEquals(listOf("Alpha", "Beta"), titles(library))
        library.removeRoot(tree)
        // Beta stays because the Sub root still covers it.
        assertEquals(listOf("Beta"), titles(library))
        // A new repository that only calls initialize() rebuilds its roots and tracks from
        // storage. Ids are zeroed before comparing, so only the other fields must survive the
        // reload.
        val restarted = AndroidLocalAudioLibraryRepository(context).apply { initialize() }
        assertEquals(listOf(LazerLocalLibraryRoot(sub, "Sub")), restarted.state.value.roots)
        assertEquals(library.state.value.tracks.map { it.copy(id = 0) }, restarted.state.value.tracks.map { it.copy(id = 0) })
        restarted.removeRoot(sub)
        assertEquals(emptyList<String>(), titles(AndroidLocalAudioLibraryRepository(context).apply { initialize() }))
    }

    @Test
    fun folderThatVanishedKeepsItsTracksAndSaysSo() {
        song("a.flac", "Alpha")
        val library = AndroidLocalAudioLibraryRepository(context).apply { inBackground { addRoot(tree) } }
        music.deleteRecursively()
        // Adding a folder that does not exist returns false and records RootUnavailable.
        assertFalse(library.addRoot(StubDocumentsProvider.treeUri(File(music, "Other"), music).toString()))
        assertEquals(LazerLocalLibraryIssue.RootUnavailable, library.state.value.issue)
        library.rescan()
        assertEquals(LazerLocalLibraryIssue.RootUnavailable, library.state.value.issue)
        // Neither the failed add nor the rescan drops the tracks already found.
        assertEquals(listOf("Alpha"), titles(library))
    }

    @Test
    fun playLocalTrackUnderTheLocalRules() {
        song("a.flac", "Alpha")
        song("b.flac", "Beta")
        val tracks = AndroidLocalAudioLibraryRepository(context).apply { inBackground { addRoot(tree) } }.state.value.tracks
        val controller = settledController()
        // The action queues the whole list and starts playback at tracks[1].
        PlayLocalTrackAction(controller::play, tracks, tracks[1])()
        assertEquals(tracks, controller.player.currentQueue())
        assertEquals(tracks[1], controller.player.snapshot.value.track)
        val onlineOnly = tr("player.local.online_only")
        // Comments, liking and listen together are all refused for local tracks with the same
        // online-only message. The message is cleared between calls so each assertion sees its
        // own.
        controller.openSongComments()
        assertFalse(controller.isCommentSheetVisible)
        assertEquals(onlineOnly, controller.message)
        controller.message = null
        controller.toggleSongLiked(tracks[1])
        assertEquals(onlineOnly, controller.message)
        controller.message = null
        controller.createListenTogetherRoom(ListenTogetherRoomKind.Duo)
        assertEquals(onlineOnly, controller.message)
        controller.close()
    }

    @Test
    fun pickSingleFilesIntoQueueWithCounts() {
        // A readable song, a text file named .mp3, and a file that is never created. One counts as
        // unsupported and one as failed, and only Alpha reaches the queue.
        val files = listOf(song("a.flac", "Alpha"), File(music, "broken.mp3").apply { writeText("not audio") }, File(music, "gone.flac"))
        val uris = files.map { StubDocumentsProvider.documentUri(music, it) }
        val controller = settledController()
        val (activity, host) = screenHost()
        var picked: LazerLocalAudioPickerResult? = null
        host.pickLocalAudioFiles { result -> picked = result; PlayQueueSheetHandleLocalPicker(controller)(result) }
        // The first URI starts the ClipData and the rest are added as items, the form in which a
        // multi-select result arrives.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, Intent().apply { clipData = clip })
        waitFor { picked != null }
        assertEquals(1 to 1, picked!!.unsupportedFileCount to picked!!.failedFileCount)
        assertEquals(listOf("Alpha" to LazerTrackSource.LocalFile(uris[0].toString())), controller.player.currentQueue().map { it.title to it.source })
        // A failed file outranks an unsupported one in the one message shown.
        assertEquals(tr("player.local.import_failed"), controller.message)
        controller.close()
    }
}
