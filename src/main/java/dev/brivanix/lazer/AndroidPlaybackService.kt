package dev.brivanix.lazer

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays the current track with media3 ExoPlayer in the background and publishes its state to
 * LazerPlaybackStateStore. Each load, artwork request and test tone takes a new generation, so
 * callbacks from a superseded one are ignored.
 */
@OptIn(markerClass = [UnstableApi::class])
class AndroidPlaybackService : Service() {
    internal val handler = Handler(Looper.getMainLooper())
    internal val progressReporter = ProgressReporter(this)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Resolved gateway streams, keyed by track and quality.
    private val streamUrls = StreamUrlsCache()

    internal var player: ExoPlayer? = null
    internal var requestedPlayWhenReady = true
    internal var loadingGeneration = 0L
    internal var preparedGeneration = -1L
    internal var completedGeneration = -1L
    internal var artworkGeneration = 0L
    internal var artworkBitmap: Bitmap? = null
    internal var pcmTestToneGeneration = 0L
    internal var pcmTestToneOutput: AndroidPcmTestToneOutput? = null
    internal var pcmTestToneJob: Job? = null
    internal var pcmTestToneResumeState: PcmTestToneResumeState? = null

    override fun onBind(intent: Intent?): IBinder? = TODO("playback service: issue 5")

    /**
     * Starts loading [track]; the previous load becomes stale. A gateway song is resolved to a
     * stream URL first.
     */
    internal fun load(track: LazerTrack, playWhenReady: Boolean, startPositionMillis: Long) {
        val generation = ++loadingGeneration
        requestedPlayWhenReady = playWhenReady
        handler.removeCallbacks(progressReporter)
        LazerPlaybackStateStore.update(
            LazerPlaybackSnapshot(track = track, isPreparing = true, positionMillis = startPositionMillis),
        )
        loadArtwork(track)
        scope.launch {
            ResolveAndPlay(track, generation, this@AndroidPlaybackService, startPositionMillis).resolveAndPlay()
        }
    }

    private fun loadArtwork(track: LazerTrack) {
        val generation = ++artworkGeneration
        artworkBitmap = null
        val url = track.coverUrl ?: return
        scope.launch {
            // A cover that fails to load gives a null bitmap, which leaves the session as it is.
            val bitmap = withContext(Dispatchers.IO) { runCatching { decodeArtwork(url) }.getOrNull() }
            ArtworkSessionUpdate(generation, this@AndroidPlaybackService, track, bitmap).applyArtwork()
        }
    }

    // Web covers are downloaded; anything else is read as a content or file URI.
    private fun decodeArtwork(url: String): Bitmap? {
        val uri = Uri.parse(url)
        val input = if (uri.scheme == "http" || uri.scheme == "https") {
            URL(url).openStream()
        } else {
            contentResolver.openInputStream(uri)
        }
        return input?.use(BitmapFactory::decodeStream)
    }

    internal fun preparePlayer(track: LazerTrack, streamUrl: String, generation: Long, startPositionMillis: Long) {
        handler.removeCallbacks(progressReporter)
        player?.release()
        val newPlayer = ExoPlayer.Builder(this).build()
        player = newPlayer
        newPlayer.addListener(PreparePlayerListener(generation, this, newPlayer, track, startPositionMillis))
        newPlayer.addAnalyticsListener(PreparePlayerAnalyticsListener(generation, this, newPlayer, track))
        newPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        newPlayer.prepare()
    }

    internal suspend fun resolveStreamUrl(trackId: Long): AndroidResolvedAudioStream = TODO("playback service: issue 5")

    internal fun prefetchAdjacentStreamUrls() {
        TODO("playback service: issue 5")
    }

    internal fun publishCurrentState(isPreparing: Boolean, isPlaying: Boolean) {
        TODO("playback service: issue 5")
    }

    internal fun publishBufferedFraction(player: ExoPlayer, track: LazerTrack) {
        TODO("playback service: issue 5")
    }

    internal fun publishError(message: String) {
        TODO("playback service: issue 5")
    }

    internal fun playOnCompletion() {
        TODO("playback service: issue 5")
    }

    internal fun releasePreparationWakeLock(generation: Long) {
        TODO("playback service: issue 5")
    }

    internal fun retargetAudioLevelCapture(audioSessionId: Int) {
        TODO("playback service: issue 5")
    }

    internal fun requestAudioFocus(): Boolean = TODO("playback service: issue 5")

    internal fun audioFocusFailureMessage(): String = TODO("playback service: issue 5")

    internal fun updateSession(track: LazerTrack, isPlaying: Boolean, positionMillis: Long, isPreparing: Boolean) {
        TODO("playback service: issue 5")
    }

    internal fun ensureForeground(track: LazerTrack, isPreparing: Boolean) {
        TODO("playback service: issue 5")
    }

    /**
     * Pauses the music for a test tone in [format]. A tone started over a running one keeps the
     * first tone's resume state, so the music from before both comes back.
     */
    internal fun startPcmTestTone(format: LazerPcmTestFormat) {
        val generation = ++pcmTestToneGeneration
        pcmTestToneJob?.cancel()
        val resumeState = pcmTestToneResumeState ?: pauseMusicForTest()
        val output = AndroidPcmTestToneOutput(this)
        pcmTestToneOutput = output
        pcmTestToneResumeState = resumeState
        LazerPcmTestToneStateStore.publish(
            LazerPcmTestToneStateStore.state.value.copy(
                status = LazerPcmTestToneStatus.Starting,
                requestedFormat = format,
                errorMessageKey = null,
            ),
        )
        pcmTestToneJob = scope.launch {
            PcmTestToneRunner(output, generation, this@AndroidPlaybackService, format, resumeState).run()
        }
    }

    private fun pauseMusicForTest(): PcmTestToneResumeState {
        val playback = LazerPlaybackStateStore.snapshot.value
        player?.pause()
        return PcmTestToneResumeState(playback.track, playback.positionMillis, playback.isPlaying)
    }

    internal fun restoreMusicAfterTest(resumeState: PcmTestToneResumeState) {
        TODO("playback service: issue 5")
    }

    internal fun stopToneForegroundIfIdle() {
        TODO("playback service: issue 5")
    }

    internal fun pause() {
        TODO("playback service: issue 5")
    }

    internal fun resume() {
        TODO("playback service: issue 5")
    }

    internal fun seekTo(positionMillis: Long) {
        TODO("playback service: issue 5")
    }

    internal fun stopAndClearSession() {
        TODO("playback service: issue 5")
    }

    internal fun updateExclusiveAudio(enabled: Boolean) {
        TODO("playback service: issue 5")
    }

    internal fun updatePlaybackInterface(systemMedia: Boolean) {
        TODO("playback service: issue 5")
    }

    internal fun updateReplayGainMode(mode: LazerReplayGainMode) {
        TODO("playback service: issue 5")
    }

    internal fun updateEqualizer(state: LazerEqualizerState) {
        TODO("playback service: issue 5")
    }

    internal fun updateAudioLevels(enabled: Boolean) {
        TODO("playback service: issue 5")
    }
}
