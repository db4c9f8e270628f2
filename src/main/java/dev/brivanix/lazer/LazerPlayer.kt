/*
 * Keeps the queue, the current index and the play mode on the app side, and binds to
 * AndroidPlaybackService when constructed. Every change of track goes through load, which hands
 * the current track to the bound service or, before binding, remembers only the latest play
 * request. Audio settings are stored in fields before being forwarded, so the connection can
 * replay them to a freshly bound service ahead of any pending load. The play mode only decides
 * which index next, previous and playOnCompletion pick.
 */
package dev.brivanix.lazer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import dev.brivanix.lazer.gateway.AudioQuality
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import kotlin.random.Random
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the play queue and the play mode and forwards playback to AndroidPlaybackService, whose
 * state comes back through LazerPlaybackStateStore.
 */
class LazerPlayer(private val context: Context) {
    val snapshot: StateFlow<LazerPlaybackSnapshot> = LazerPlaybackStateStore.snapshot

    /**
     * Always replaced by a new list, never changed in place, so a list handed out by currentQueue
     * stays as it was.
     */
    private var queue: List<LazerTrack> = emptyList()
    // -1 exactly when the queue is empty.
    private var currentIndex = -1
    var playMode = LazerPlayMode.Loop
        private set

    // Settings are kept here so that they reach the service once it is bound.
    private var exclusiveAudio = false
    private var systemMediaInterface = true
    private var replayGainMode = LazerReplayGainMode.Off
    private var equalizer = LazerEqualizerState()
    private var audioLevels = false

    // Null until the player is bound to the service.
    internal var service: AndroidPlaybackService? = null
        private set
    // A load asked for before the service is bound: play when ready and the start position.
    private var pendingLoad: Pair<Boolean, Long>? = null

    // The gateway that resolves songs and the settings whose audio quality it asks for; the
    // controller hands them over when it starts.
    internal var gateway: NeteaseMusicGateway? = null
        private set
    private var settings: LazerSettingsStore? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val bound = (binder as? AndroidPlaybackService.LocalBinder)?.service ?: return
            bound.lazerPlayer = this@LazerPlayer
            // Settings reach the service before it is stored and before the pending load runs, so
            // the first track already plays with them.
            bound.updateExclusiveAudio(exclusiveAudio)
            bound.updatePlaybackInterface(systemMediaInterface)
            bound.updateReplayGainMode(replayGainMode)
            bound.updateEqualizer(equalizer)
            bound.updateAudioLevels(audioLevels)
            service = bound
            val (playWhenReady, startPositionMillis) = pendingLoad ?: return
            pendingLoad = null
            // load reads queue[currentIndex], so a pending request is dropped if the queue is
            // empty by then.
            if (currentIndex >= 0) load(playWhenReady, startPositionMillis)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        bindPlaybackService()
    }

    internal fun attachGateway(gateway: NeteaseMusicGateway, settings: LazerSettingsStore) {
        this.gateway = gateway
        this.settings = settings
    }

    /**
     * Until attachGateway has run, the first entry of lazerAudioQualityOptions is used.
     */
    internal fun audioQuality(): AudioQuality = settings?.audioQuality ?: lazerAudioQualityOptions.first()

    fun currentQueue(): List<LazerTrack> = queue

    /**
     * Replaces the queue. The start track is found by id; one missing from [tracks] is put in front
     * of them.
     */
    fun play(
        tracks: List<LazerTrack>,
        startTrack: LazerTrack,
        playWhenReady: Boolean = true,
        startPositionMillis: Long = 0L,
    ) {
        // With tracks A, B, C and start track B, the queue stays and the index is 1. With start
        // track D, the queue becomes D, A, B, C at index 0, and with no tracks it is just D.
        val index = tracks.indexOfFirst { it.id == startTrack.id }
        queue = if (index >= 0) tracks else listOf(startTrack) + tracks
        currentIndex = index.coerceAtLeast(0)
        load(playWhenReady, startPositionMillis)
    }

    // Positions outside the queue are ignored.
    fun playAt(position: Int) {
        if (position !in queue.indices) return
        currentIndex = position
        load(playWhenReady = true, startPositionMillis = 0L)
    }

    /**
     * In order, wrapping from the last track to the first, also under RepeatOne; Shuffle picks
     * another track at random.
     */
    fun next() {
        if (queue.isEmpty()) return
        // With three tracks at index 2, the next index is (2 + 1) % 3 = 0.
        currentIndex = if (playMode == LazerPlayMode.Shuffle) shuffledIndex() else (currentIndex + 1) % queue.size
        load(playWhenReady = true, startPositionMillis = 0L)
    }

    fun previous() {
        if (queue.isEmpty()) return
        // Adding the size keeps the remainder non-negative: from index 0 of 3, (0 - 1 + 3) % 3 =
        // 2.
        currentIndex = if (playMode == LazerPlayMode.Shuffle) shuffledIndex() else (currentIndex - 1 + queue.size) % queue.size
        load(playWhenReady = true, startPositionMillis = 0L)
    }

    /**
     * Called by the service when a track has played to its end: RepeatOne plays it again from the
     * start, the other modes go on as next() does.
     */
    internal fun playOnCompletion() {
        if (queue.isEmpty()) return
        if (playMode == LazerPlayMode.RepeatOne) {
            load(playWhenReady = true, startPositionMillis = 0L)
        } else {
            next()
        }
    }

    // Any track but the current one, each with the same chance; a single track is played again.
    private fun shuffledIndex(): Int {
        if (queue.size == 1) return 0
        // Picks among size - 1 slots and skips over the current one: with 4 tracks at index 1,
        // picks 0, 1, 2 map to 0, 2, 3.
        val pick = Random.nextInt(queue.size - 1)
        return if (pick >= currentIndex) pick + 1 else pick
    }

    /**
     * Removing the current track plays the one that moves into its place, or the first one when it
     * was last, keeping the play state. An emptied queue stops playback.
     */
    fun removeAt(position: Int) {
        if (position !in queue.indices) return
        queue = queue.toMutableList().apply { removeAt(position) }
        when {
            queue.isEmpty() -> stopAndClearSession()
            // A removal before the current track shifts it down one; a removal after it needs no
            // change.
            position < currentIndex -> currentIndex -= 1
            position == currentIndex -> {
                // With A, B, C playing C at index 2, removing C leaves A, B. Index 2 is then past
                // the end, so A at index 0 is loaded.
                currentIndex = if (position < queue.size) position else 0
                // The published play state decides, so a paused player stays paused on the new
                // track.
                load(playWhenReady = snapshot.value.isPlaying, startPositionMillis = 0L)
            }
        }
    }

    /**
     * Moves a track within the queue; the current track keeps playing and only its index follows.
     */
    fun moveTrack(from: Int, to: Int) {
        if (from !in queue.indices || to !in queue.indices || from == to) return
        queue = queue.toMutableList().apply { add(to, removeAt(from)) }
        currentIndex = when {
            // With A, B, C, D at current index 2, moving 0 to 3 gives B, C, D, A and index 1.
            // Moving 3 to 0 gives D, A, B, C and index 3.
            currentIndex == from -> to
            from < currentIndex && to >= currentIndex -> currentIndex - 1
            from > currentIndex && to <= currentIndex -> currentIndex + 1
            else -> currentIndex
        }
    }

    fun setPlayMode(mode: LazerPlayMode) {
        playMode = mode
    }

    // Without a bound service nothing plays, so there is nothing to seek, pause or resume.
    fun seekTo(positionMillis: Long) {
        service?.seekTo(positionMillis)
    }

    fun pause() {
        service?.pause()
    }

    fun resume() {
        service?.resume()
    }

    /**
     * Empties the queue, stops the service's session and publishes an empty snapshot.
     */
    fun stopAndClearSession() {
        // Local state goes first and pendingLoad is cleared, so a connection arriving later starts
        // nothing.
        queue = emptyList()
        currentIndex = -1
        pendingLoad = null
        service?.stopAndClearSession()
        LazerPlaybackStateStore.update(LazerPlaybackSnapshot())
    }

    fun updateExclusiveAudio(enabled: Boolean) {
        // The field is set even when unbound, so the connection passes it on; the other update
        // methods work the same way.
        exclusiveAudio = enabled
        service?.updateExclusiveAudio(enabled)
    }

    /**
     * True plays through the system's media session and notification.
     */
    fun updatePlaybackInterface(systemMedia: Boolean) {
        systemMediaInterface = systemMedia
        service?.updatePlaybackInterface(systemMedia)
    }

    fun updateReplayGainMode(mode: LazerReplayGainMode) {
        replayGainMode = mode
        service?.updateReplayGainMode(mode)
    }

    fun updateEqualizer(state: LazerEqualizerState) {
        equalizer = state
        service?.updateEqualizer(state)
    }

    fun updateAudioLevels(enabled: Boolean) {
        audioLevels = enabled
        service?.updateAudioLevels(enabled)
    }

    /**
     * Plays a PCM test tone in [format] through the service, pausing the music until it ends.
     */
    fun startPcmTestTone(format: LazerPcmTestFormat) {
        // Unlike load, the request is not kept when no service is bound; it is dropped.
        service?.startPcmTestTone(format)
    }

    private fun load(playWhenReady: Boolean, startPositionMillis: Long) {
        val bound = service
        if (bound == null) {
            // Only the latest request survives, and it names no track: the connection loads
            // whatever is current by then.
            pendingLoad = playWhenReady to startPositionMillis
            return
        }
        bound.load(queue[currentIndex], playWhenReady, startPositionMillis)
    }

    // Binds to the service through context, which starts it; the connection hands it the kept
    // settings and runs a load asked for meanwhile.
    private fun bindPlaybackService() {
        context.bindService(Intent(context, AndroidPlaybackService::class.java), connection, Context.BIND_AUTO_CREATE)
    }
}
