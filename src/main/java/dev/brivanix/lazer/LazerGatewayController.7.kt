package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaylistVersion
import dev.brivanix.lazer.gateway.model.incrementListenTogetherVersion
import dev.brivanix.lazer.gateway.model.requireListenTogetherSuccess

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class LazerGatewayController(
    private val player: LazerPlayer,
    private val gateway: NeteaseMusicGateway = NeteaseMusicGateway(),
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var listenTogetherSequence = 1L
    private var listenTogetherPlaylistState: ListenTogetherPlaybackState? = null
    private var listenTogetherVersions: List<ListenTogetherPlaylistVersion> = emptyList()
    private var listenTogetherQueue: List<LazerTrack> = emptyList()
    private var pendingRemotePlayback: LazerListenTogetherPlaybackKey? = null
    private var listenTogetherRefreshJob: Job? = null
    private var lastListenTogetherRoomQueueIds: List<Long> = emptyList()
    private var lastReportedQueueIds: List<Long> = emptyList()
    private var lastAppliedRemoteSequence = 0L
    private var lastHeartbeatMillis = 0L

    private fun resetListenTogetherSession() {
        listenTogetherSequence = 1L
        listenTogetherPlaylistState = null
        listenTogetherVersions = emptyList()
        listenTogetherQueue = player.currentQueue()
        listenTogetherRoomQueue = emptyList()
        lastListenTogetherRoomQueueIds = emptyList()
        lastReportedQueueIds = emptyList()
        // Starting at -1 lets a remote state with clientSequence 0 pass the "<=" check below.
        lastAppliedRemoteSequence = 0L - 1L
        pendingRemotePlayback = null
        lastHeartbeatMillis = 0L
    }

    private fun clearListenTogetherSession() {
        listenTogetherRefreshJob?.cancel()
        listenTogetherRefreshJob = null
        listenTogether = null
        resetListenTogetherSession()
    }

    private fun observeListenTogetherPlayback() {
        scope.launch {
            player.snapshot
                .map { snapshot ->
                    snapshot.track?.id to snapshot.isPlaying
                }
                .distinctUntilChanged()
                .collect {
                    reportCurrentPlaybackToRoom(forceQueue = false)
                }
        }
    }

    private suspend fun reportCurrentPlaybackToRoom(forceQueue: Boolean) {
        val snapshot = player.snapshot.value
        if (snapshot.track == null) {
            return
        }
        reportPlaybackCommand(commandType = "GOTO", snapshot = snapshot, forceQueue = forceQueue)
    }

    private suspend fun reportPlaybackCommand(
        commandType: String,
        snapshot: LazerPlaybackSnapshot,
        forceQueue: Boolean = false,
    ) {
        val room = listenTogether ?: return
        val currentTrack = snapshot.track ?: return
        if (currentTrack.source is LazerTrackSource.LocalFile) {
            return
        }

        // Without a session queue the current track stands alone; only GatewaySong tracks are
        // reported.
        val queue = listenTogetherQueue.ifEmpty { listOf(currentTrack) }
        val remoteQueue = queue.filter { it.source == LazerTrackSource.GatewaySong }
        if (remoteQueue.isEmpty()) {
            return
        }
        // Duplicates are dropped, so [5, 7, 5] is sent as [5, 7].
        val ids = remoteQueue.map { it.id }.distinct()
        // The room playlist is replaced only when forced or when the reported queue changed.
        if (forceQueue || ids != lastReportedQueueIds) {
            val currentUserId = currentUser?.userId ?: return
            // The bumped versions are stored only after the sync call returns.
            val versions = listenTogetherVersions.incrementListenTogetherVersion(currentUserId)
            gateway
                .listenTogetherSyncList(
                    room.roomId,
                    "REPLACE",
                    versions,
                    listenTogetherPlaylistState?.playMode ?: "ORDER_LOOP",
                    null,
                    -1,
                    ids,
                    ids,
                )
                .requireListenTogetherSuccess()
            listenTogetherVersions = versions
            lastReportedQueueIds = ids
            delay(400)
        }

        // A missing or non-positive room target is sent as -1.
        val targetSongId = listenTogetherPlaylistState?.targetSongId?.takeIf { it > 0 } ?: -1L
        gateway
            .listenTogetherPlayCommand(
                roomId = room.roomId,
                commandType = commandType,
                progressMillis = snapshot.positionMillis,
                playStatus = if (snapshot.isPlaying) "PLAY" else "PAUSE",
                targetSongId = targetSongId,
                targetTrackId = currentTrack.id,
                clientSequence = listenTogetherSequence++,
            )
            .requireListenTogetherSuccess()
    }

    private suspend fun applyRemotePlayback(remote: ListenTogetherPlaybackState) {
        val targetTrackId = remote.targetSongId.takeIf { it > 0 } ?: return
        if (remote.clientSequence <= lastAppliedRemoteSequence) {
            return
        }

        val shouldPlay = remote.playStatus.equals("PLAY", ignoreCase = true)
        val snapshot = player.snapshot.value
        val sameTrackState = snapshot.track?.id == targetTrackId
        // Positions within 4 seconds of the remote progress count as already in sync.
        val sameState =
            sameTrackState &&
            snapshot.isPlaying == shouldPlay &&
            kotlin.math.abs(snapshot.positionMillis - remote.progressMillis) < 4000L
        // The sequence is recorded before the in-sync return, so a state that needs no change is
        // still consumed and a repeat of it is ignored.
        lastAppliedRemoteSequence = remote.clientSequence
        if (sameState) {
            return
        }

        pendingRemotePlayback = LazerListenTogetherPlaybackKey(targetTrackId, shouldPlay)
        if (sameTrackState) {
            // Only GOTO or SEEK commands move the position, and only at 4000 ms or more of drift;
            // local 10000 against remote 15000 seeks.
            if (kotlin.math.abs(snapshot.positionMillis - remote.progressMillis) >= 4000L &&
                remote.commandType.uppercase() in listOf("GOTO", "SEEK")
            ) {
                player.seekTo(remote.progressMillis)
            }
            if (shouldPlay && !snapshot.isPlaying) {
                player.resume()
            } else if (!shouldPlay && snapshot.isPlaying) {
                player.pause()
            } else {
                // The player already matches the remote play state, so nothing is pending.
                pendingRemotePlayback = null
            }
            return
        }

        // An empty remote list falls back to the target alone; if loading does not return the
        // target, nothing plays and the queue is kept.
        val ids = remote.trackIds.ifEmpty { listOf(targetTrackId) }
        val queue = loadListenTogetherTracks(ids)
        val startTrack = queue.firstOrNull { it.id == targetTrackId } ?: return
        listenTogetherQueue = queue
        // Storing the remote ids means the next local report sees an unchanged queue and does not
        // send the same list back as a REPLACE.
        lastReportedQueueIds = ids
        player.play(
            tracks = queue,
            startTrack = startTrack,
            playWhenReady = shouldPlay,
            startPositionMillis = remote.progressMillis,
        )
    }

}
