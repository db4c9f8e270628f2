/*
 * Runs listen-together rooms end to end between the controller and StubMusicService, with the test
 * publishing playback snapshots in place of the player. Both tests sign the app in as user 1001.
 * In the first the app hosts rooms; in the second a separate gateway, signed in as 1002, hosts a
 * room that the app joins and follows.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherInvite
import dev.brivanix.lazer.gateway.model.ListenTogetherRoomKind
import dev.brivanix.lazer.gateway.model.listenTogetherCreatedRoomId
import dev.brivanix.lazer.gateway.model.parseListenTogetherInvite
import kotlinx.coroutines.runBlocking
import lazer.stubs.StubMusicService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Listen-together rooms through the controller against the stand-in service. No audio plays here:
 * what the player would publish is put into LazerPlaybackStateStore by hand.
 */
@RunWith(RobolectricTestRunner::class)
class ListenTogetherTest {
    private val stub = StubMusicService().start()
    private lateinit var c: LazerGatewayController

    /**
     * LazerPlaybackStateStore is global, so what is published here is what the controller reports.
     * stop() resets it for the next test.
     */
    private fun publish(track: LazerTrack, playing: Boolean, positionMillis: Long = 0) =
        LazerPlaybackStateStore.update(LazerPlaybackSnapshot(track = track, isPlaying = playing, positionMillis = positionMillis))

    /**
     * Waits in 100 ms clock steps so delayed connection work can run.
     */
    private fun connected() = await(stepMillis = 100) { c.listenTogether?.connection == LazerListenTogetherConnection.CONNECTED }

    @After
    fun stop() {
        c.close()
        stub.stop()
        LazerPlaybackStateStore.update(LazerPlaybackSnapshot())
    }

    @Test
    fun theHostCreatesMultiAndDuoRoomsSharesThemAndEnds() {
        c = startOn(stub, 1001)
        val track = c.homeTracks.first()
        publish(track, playing = true, positionMillis = 12_000)
        c.createListenTogetherRoom(ListenTogetherRoomKind.Multi)
        connected()
        val multi = stub.roomOf(1001)!!
        assertTrue(multi.multi)
        assertEquals(listOf(track.id), multi.trackIds)
        // The heartbeat carries the published track, PLAY and the 12_000 ms position.
        await { multi.heartbeats[1001L] == Triple(track.id, "PLAY", 12_000L) }
        assertEquals(ListenTogetherInvite(multi.id, 1001), parseListenTogetherInvite(c.listenTogetherShareUrl!!))
        c.endListenTogetherRoom()
        await { c.message == tr("listen_together.ended") }
        assertTrue(multi.closed)
        // A Duo room opened on the same track starts with a GOTO command that targets it.
        c.createListenTogetherRoom(ListenTogetherRoomKind.Duo)
        connected()
        val duo = stub.roomOf(1001)!!
        assertFalse(duo.multi)
        assertEquals(track.id to "GOTO", duo.targetSongId to duo.commandType)
    }

    @Test
    fun aMemberJoinsByInviteFollowsTheRoomAndReportsUntilItCloses() {
        // A MemorySessionStore keeps the host's cookie apart from the app's saved session.
        val host = NeteaseMusicGateway(MemorySessionStore(stub.issueSession(1002)), stub.baseUrl)
        val first = stub.catalogue.songs.keys.first()
        val roomId = runBlocking { host.listenTogetherCreateMultiRoom(first, listOf(first + 1), 0).listenTogetherCreatedRoomId()!! }
        c = startOn(stub, 1001)
        val track = LazerTrack(first, "Silver Harbor", "Mira Vale")
        publish(track, playing = true)
        // The invite URL sits inside other text, so the join has to find it within the message.
        c.joinListenTogether("Join me: " + ListenTogetherInvite(roomId, 1002).shareUrl(first))
        await(stepMillis = 100) { c.listenTogether?.participants?.size == 2 }
        runBlocking { host.listenTogetherPlayCommand(roomId, "PAUSE", 0, "PAUSE", first, first, 1) }
        // A remote pause stays pending until the player publishes the matching state. Once it
        // does, the pending key clears and the app has reported client sequence 1.
        await(stepMillis = 100) { c.pendingRemotePlayback == LazerListenTogetherPlaybackKey(first, false) }
        publish(track, playing = false)
        idle()
        assertNull(c.pendingRemotePlayback)
        assertEquals(1L, stub.room(roomId)!!.clientSequence)
        runBlocking { host.listenTogetherPlayCommand(roomId, "GOTO", 0, "PLAY", first, first + 1, 2) }
        // The GOTO command with ids first and first + 1 becomes the local queue.
        await(stepMillis = 100) { c.player.currentQueue().map { it.id } == listOf(first, first + 1) }
        c.seekTo(2_000)
        // A local seek to 2_000 reaches the room as a SEEK command with that progress.
        await { stub.room(roomId)!!.commandType == "SEEK" }
        assertEquals(2_000L, stub.room(roomId)!!.progressMillis)
        publish(track, playing = true)
        await { stub.room(roomId)!!.playStatus == "PLAY" }
        assertEquals(first, stub.room(roomId)!!.heartbeats[1001L]?.first)
        stub.closeRoom(roomId)
        await(stepMillis = 100) { c.message == tr("listen_together.closed_remote") }
        assertNull(c.listenTogether)
    }
}
