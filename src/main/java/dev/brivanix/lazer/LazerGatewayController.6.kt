package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.GatewayHttpException
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaylistVersion
import dev.brivanix.lazer.gateway.model.isListenTogetherClosed
import dev.brivanix.lazer.gateway.model.listenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.listenTogetherRoomStatus
import dev.brivanix.lazer.gateway.model.mergeListenTogetherVersions
import dev.brivanix.lazer.gateway.model.requireListenTogetherSuccess
import io.ktor.util.date.getTimeMillis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LazerGatewayController(
    private val gateway: NeteaseMusicGateway,
    private val scope: CoroutineScope,
) {
    private var listenTogetherRefreshJob: Job? = null

    /**
     * Zero lets the first poll that has a loaded track send a heartbeat at once.
     */
    private var lastHeartbeatMillis: Long = 0L

    /**
     * Only raised, never lowered, so it stays above every clientSequence seen from the room.
     */
    private var listenTogetherSequence: Long = 0L

    private var listenTogetherVersions: MutableList<ListenTogetherPlaylistVersion>? = null

    private var listenTogetherPlaylistState: ListenTogetherPlaybackState? = null

    private var lastListenTogetherRoomQueueIds: List<Long>? = null

    // Polls the room status and playlist, sends heartbeats and marks the session as
    // reconnecting after failures, until the session ends or the scope is cancelled.
    private fun startListenTogetherRefresh() {
        // Cancel any running loop first so only one loop ever polls and writes session state.
        listenTogetherRefreshJob?.cancel()
        listenTogetherRefreshJob =
            scope.launch {
                var consecutiveNotInRoom = 0
                while (isActive) {
                    // A null session ends the loop. Each pass copies from this snapshot of the
                    // session.
                    val state = listenTogether ?: break
                    try {
                        val status = gateway.listenTogetherStatus()
                        if (status.isListenTogetherClosed()) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        status.requireListenTogetherSuccess()
                        val roomStatus = status.listenTogetherRoomStatus()
                        if (roomStatus != null && !roomStatus.inRoom) {
                            consecutiveNotInRoom += 1
                            // One poll saying not in room is tolerated. Only two in a row (at
                            // least 3 s apart) end the session. A null room status resets the
                            // count.
                            if (consecutiveNotInRoom >= 2) {
                                clearListenTogetherSession()
                                message = tr("listen_together.closed_remote")
                                break
                            }
                        } else {
                            consecutiveNotInRoom = 0
                        }
                        val playlist = gateway.listenTogetherPlaylist(state.roomId)
                        if (playlist.isListenTogetherClosed()) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        playlist.requireListenTogetherSuccess()
                        val playback = playlist.listenTogetherPlaybackState()
                        if (playback != null) {
                            listenTogetherPlaylistState = playback
                            listenTogetherVersions =
                                mergeListenTogetherVersions(
                                    listenTogetherVersions,
                                    playback.versions,
                                )
                            // Keeps the next local sequence past the room's. For example, local 5
                            // and remote 9 give 10.
                            listenTogetherSequence =
                                maxOf(listenTogetherSequence, playback.clientSequence + 1)
                            applyRemotePlayback(playback)
                            // Tracks are reloaded only when the room's id list changes. The ids
                            // are stored before loading, so a failed load is not retried until the
                            // list changes again.
                            if (playback.trackIds != lastListenTogetherRoomQueueIds) {
                                lastListenTogetherRoomQueueIds = playback.trackIds
                                val queueTracks =
                                    runCatching { loadListenTogetherTracks(playback.trackIds.take(1000)) }
                                        .getOrNull()
                                if (queueTracks != null) setListenTogetherRoomQueue(queueTracks)
                            }
                        }
                        val participants = roomStatus?.participants ?: state.participants
                        // A target id of zero or below counts as absent and keeps the previous
                        // remote track.
                        val targetSong = playback?.targetSongId?.takeIf { it > 0 }
                        listenTogether =
                            state.copy(
                                connection = LazerListenTogetherConnection.CONNECTED,
                                participants = participants,
                                remoteTrackId = targetSong ?: state.remoteTrackId,
                            )
                        val now = getTimeMillis()
                        val snapshot = player.snapshot.value
                        val track = snapshot.track
                        // Heartbeats are sent at most every 10 s and only while a track is loaded.
                        // The time is stored only after success, so a failed heartbeat is retried
                        // on the next poll.
                        if (track != null && now - lastHeartbeatMillis >= 10_000L) {
                            val heartbeat =
                                gateway.listenTogetherHeartbeat(
                                    roomId = state.roomId,
                                    trackId = track.id,
                                    action = if (snapshot.isPlaying) "PLAY" else "PAUSE",
                                    progressMillis = snapshot.positionMillis,
                                )
                            if (heartbeat.isListenTogetherClosed()) {
                                clearListenTogetherSession()
                                message = tr("listen_together.closed_remote")
                                break
                            }
                            heartbeat.requireListenTogetherSuccess()
                            lastHeartbeatMillis = now
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (error: Throwable) {
                        // Status 488 ends the session just like a closed room.
                        if (error is GatewayHttpException && error.statusCode == 488) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        // Any other failure keeps the session and retries after the usual delay.
                        listenTogether =
                            state.copy(connection = LazerListenTogetherConnection.RECONNECTING)
                    }
                    delay(3_000)
                }
            }
    }

    private companion object
}
