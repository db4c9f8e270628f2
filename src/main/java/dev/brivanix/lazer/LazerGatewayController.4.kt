package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherRoomKind
import dev.brivanix.lazer.gateway.model.listenTogetherCreatedRoomId
import dev.brivanix.lazer.gateway.model.requireListenTogetherSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LazerGatewayController {
    private companion object;

    private var listenTogetherActionJob: Job? = null
    private val player: LazerPlayer = LazerPlayer()
    private val gateway: NeteaseMusicGateway = NeteaseMusicGateway()
    private val scope = CoroutineScope(SupervisorJob())
    private var listenTogetherQueue: List<LazerTrack> = emptyList()

    fun createListenTogetherRoom(kind: ListenTogetherRoomKind) {
        val current = player.snapshot.value.track
        if (current?.source is LazerTrackSource.LocalFile) {
            setMessage(tr("player.local.online_only"))
            return
        }
        // Local files cannot be shared, so both the current track and every queued track must be
        // online.
        if (player.currentQueue().any { it.source is LazerTrackSource.LocalFile }) {
            setMessage(tr("player.local.online_only"))
            return
        }
        val user = currentUser ?: run {
            openLogin()
            return
        }
        // Only one listen-together action runs at a time; a new request cancels the previous one.
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            setListenTogetherBusy(true)
            setListenTogetherError(null)
            runCatching {
                val received = when (kind) {
                    ListenTogetherRoomKind.Duo -> gateway.listenTogetherCreateRoom()
                    ListenTogetherRoomKind.Multi -> {
                        val track = currentPlaybackTrack()
                            ?: error("no track to share")
                        val songId = track.id
                        val moreIds = upcomingTrackIds()
                        val timeMs = player.snapshot.value.positionMillis
                        gateway.listenTogetherCreateMultiRoom(songId, moreIds, timeMs)
                    }
                }
                received.requireListenTogetherSuccess()
                val roomId = received.listenTogetherCreatedRoomId() ?: error("room id missing")
                // The room must pass a check before it becomes the local state.
                gateway.listenTogetherRoomCheck(roomId).requireListenTogetherSuccess()
                setListenTogether(
                    LazerListenTogetherState(
                        roomId = roomId,
                        ownerId = user.userId,
                        canControl = true
                    )
                )
                resetListenTogetherSession()
                // A failed initial report does not abort room creation.
                runCatching { reportCurrentPlaybackToRoom(forceQueue = true) }
                startListenTogetherRefresh()
            }.onFailure {
                // runCatching also catches cancellation, so it is rethrown to keep a superseded or
                // cancelled job from reporting a creation failure.
                if (it is CancellationException) throw it
                setListenTogetherError(tr("listen_together.create_fail"))
            }
            setListenTogetherBusy(false)
        }
    }

    private fun currentPlaybackTrack(): LazerTrack? {
        return player.snapshot.value.track
    }

    /**
     * Tracks after the current one in listenTogetherQueue, gateway songs only, deduplicated. For
     * example, queue [5, 7, 8 local, 7] with current 5 gives [7]. Returns empty when the current
     * track is missing or not queued.
     */
    private fun upcomingTrackIds(): List<Long> {
        val current = currentPlaybackTrack() ?: return emptyList()
        val currentId = current.id
        val queue = listenTogetherQueue
        if (queue.isEmpty()) return emptyList()
        val index = queue.indexOfFirst { it.id == currentId }
        if (index < 0) return emptyList()
        return queue.drop(index + 1)
            .filter { it.source == LazerTrackSource.GatewaySong }
            .map { it.id }
            .distinct()
    }

    fun joinListenTogetherRoom(roomId: String, inviterId: Long) {
        // Room id and inviter id are passed as one space-separated string.
        joinListenTogether("$roomId $inviterId")
    }

}
