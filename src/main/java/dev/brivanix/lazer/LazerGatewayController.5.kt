package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.parseListenTogetherInvite
import dev.brivanix.lazer.gateway.model.requireListenTogetherSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LazerGatewayController(
    private val player: LazerPlayer,
    private val gateway: NeteaseMusicGateway,
) {
    /**
     * SupervisorJob keeps one failed action from cancelling the others, and Main.immediate runs
     * each launch on the main thread, starting at once if already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    
    private var listenTogetherQueue: List<LazerTrack>? = null
    private var listenTogetherActionJob: Job? = null
    private var hasCompletedBootstrap = false
    private var pendingListenTogetherInvitation: String? = null

    fun joinListenTogether(invitation: String) {
        if (player.snapshot.value.track?.source is LazerTrackSource.LocalFile ||
            player.currentQueue().any { it.source is LazerTrackSource.LocalFile }
        ) {
            message = tr("player.local.online_only")
            return
        }
        // The invitation is stored before the bootstrap and login checks so it can be replayed
        // later; it is cleared only once parsing is attempted.
        pendingListenTogetherInvitation = invitation
        listenTogetherVisible = true
        if (!hasCompletedBootstrap) return
        if (currentUser == null) {
            openLogin()
            return
        }
        pendingListenTogetherInvitation = null
        val parsed = parseListenTogetherInvite(invitation) ?: run {
            listenTogetherError = tr("listen_together.invalid_invite")
            return
        }
        listenTogetherVisible = true
        // Only one join or end action runs at a time; a new one cancels the previous one.
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            listenTogetherBusy = true
            listenTogetherError = null
            runCatching {
                requireListenTogetherSuccess(gateway.listenTogetherAccept(parsed.roomId, parsed.inviterId))
                requireListenTogetherSuccess(gateway.listenTogetherRoomCheck(parsed.roomId))
                // Room state is set only after both accept and room check succeed.
                listenTogether = LazerListenTogetherState(parsed.roomId, parsed.inviterId, false)
                resetListenTogetherSession()
                startListenTogetherRefresh()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                listenTogetherError = tr("listen_together.join_fail")
            }
            listenTogetherBusy = false
        }
    }

    fun endListenTogetherRoom() {
        val roomId = listenTogether?.roomId ?: return
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            listenTogetherBusy = true
            listenTogetherError = null
            runCatching {
                requireListenTogetherSuccess(gateway.listenTogetherEnd(roomId))
            }.onSuccess {
                clearListenTogetherSession()
                listenTogetherVisible = false
                message = tr("listen_together.ended")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                listenTogetherError = tr("listen_together.end_fail")
            }
            listenTogetherBusy = false
        }
    }

    fun play(queue: List<LazerTrack>, track: LazerTrack) {
        // An empty queue becomes just the track. Duplicate ids keep their first occurrence, so [A,
        // B, A] gives [A, B].
        val resolvedQueue = (queue.ifEmpty { listOf(track) }).distinctBy { it.id }
        if (listenTogether != null && resolvedQueue.any { it.source is LazerTrackSource.LocalFile }) {
            message = tr("player.local.online_only")
            return
        }

        listenTogetherQueue = resolvedQueue
        player.play(resolvedQueue, track)
    }

    fun playLocalAudioFiles(files: List<LazerPickedAudioFile>) {
        if (files.isEmpty()) return
        if (listenTogether != null) {
            message = tr("player.local.online_only")
            return
        }

        // Duplicates are removed before the 1,000 cap, so repeated URIs do not use up slots.
        val tracks = files
            .distinctBy { it.uri }
            .take(MaxLocalAudioFileCount)
            .map { file ->
                LazerTrack(
                    id = LazerLocalTrackIdentity.nextId(),
                    name = file.title.ifBlank { file.uri.substringAfterLast('/').ifBlank { "Audio file" } },
                    artists = file.artist,
                    album = file.album,
                    durationMillis = file.durationMillis.coerceAtLeast(0L),
                    coverUrl = file.coverUrl,
                    source = LazerTrackSource.LocalFile(file.uri),
                    replayGain = file.replayGain,
                    albumArtist = file.albumArtist,
                    genre = file.genre,
                    year = file.year,
                    trackNumber = file.trackNumber,
                    totalTracks = file.totalTracks,
                    discNumber = file.discNumber,
                    totalDiscs = file.totalDiscs,
                )
            }

        if (tracks.isNotEmpty()) {
            listenTogetherQueue = tracks
            player.play(tracks, tracks.first())
        }
    }

    fun handleLocalAudioPickerResult(result: LazerLocalAudioPickerResult) {
        playLocalAudioFiles(result.files)
        // Only one message is shown, and a failed import takes precedence over an unsupported one.
        when {
            result.failedFileCount > 0 -> {
                message = tr("player.local.import_failed")
            }

            result.unsupportedFileCount > 0 -> {
                message = tr("player.local.unsupported")
            }
        }
    }

    fun seekTo(positionMillis: Long) {
        player.seekTo(positionMillis)
        val snapshot = player.snapshot.value
        scope.launch {
            if (listenTogether != null) {
                runCatching {
                    // The requested position is reported, not the one in the snapshot, and a
                    // failed report is ignored.
                    reportPlaybackCommand("SEEK", snapshot.copy(positionMillis = positionMillis))
                }
            }
        }
    }

    private companion object {
        const val MaxLocalAudioFileCount = 1_000
    }
}
