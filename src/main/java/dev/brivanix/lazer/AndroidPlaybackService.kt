package dev.brivanix.lazer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.Visualizer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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

    // The LazerPlayer bound to this service: it keeps the queue, the gateway and the settings.
    internal var lazerPlayer: LazerPlayer? = null
    private var exclusiveAudio = false
    private var systemMediaInterface = true
    private var replayGainMode = LazerReplayGainMode.Off
    private var equalizer = LazerEqualizerState()
    private var audioLevelsEnabled = false

    // The DSP of the current player and whether that player was built for bit-perfect output.
    internal var pcmProcessor = AndroidPcmEqualizerProcessor()
    private var bitPerfectOutput = false
    internal var mediaSession: MediaSession? = null
    // The track and artwork the session metadata was last set for.
    internal var sessionMetadataFor: Pair<Long, Bitmap?>? = null
        private set
    private var sessionPlayState: Pair<Boolean, Boolean>? = null
    private var preparationWakeLock: PowerManager.WakeLock? = null
    private var wakeLockGeneration = -1L
    private var audioFocusRequest: AudioFocusRequest? = null
    private var resumeOnFocusGain = false
    internal var audioLevelVisualizer: Visualizer? = null
    private var started = false
    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    private val savedPositions by lazy { getSharedPreferences("lazer.playback", Context.MODE_PRIVATE) }

    inner class LocalBinder : Binder() {
        val service: AndroidPlaybackService get() = this@AndroidPlaybackService
    }

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        updatePlaybackInterface(systemMediaInterface)
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    // The notification's buttons come back here.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREVIOUS -> lazerPlayer?.previous()
            ACTION_PLAY_PAUSE -> if (player?.isPlaying == true) pause() else resume()
            ACTION_NEXT -> lazerPlayer?.next()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        savePosition()
        releasePlayback()
        mediaSession?.release()
        mediaSession = null
        pcmTestToneJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Starts loading [track]; the previous load becomes stale. A gateway song is resolved to a
     * stream URL first.
     */
    internal fun load(track: LazerTrack, playWhenReady: Boolean, requestedPositionMillis: Long) {
        val generation = ++loadingGeneration
        requestedPlayWhenReady = playWhenReady
        handler.removeCallbacks(progressReporter)
        // With nothing loaded, a track asked for from its start resumes at its saved position.
        val saved = savedPosition()
        val startPositionMillis =
            if (requestedPositionMillis == 0L && player == null && saved?.trackId == track.id) saved.positionMillis else requestedPositionMillis
        acquirePreparationWakeLock(generation)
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
        releaseAudioLevelCapture()
        pcmProcessor = AndroidPcmEqualizerProcessor().apply {
            state = equalizer
            replayGainDb = androidReplayGainDb(track, replayGainMode)
        }
        val policy = playbackPolicy(track)
        bitPerfectOutput = policy.directness == DirectnessPreference.RequireBitPerfect
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                this@AndroidPlaybackService.buildAudioSink(policy)
        }
        val newPlayer = ExoPlayer.Builder(this, renderers).setWakeMode(C.WAKE_MODE_NETWORK).build()
        player = newPlayer
        newPlayer.addListener(PreparePlayerListener(generation, this, newPlayer, track, startPositionMillis))
        newPlayer.addAnalyticsListener(PreparePlayerAnalyticsListener(generation, this, newPlayer, track))
        newPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        newPlayer.prepare()
    }

    /**
     * The one place the audio output is built: the DSP, the buffer of [policy] and, when
     * bit-perfect output is required, the high-resolution path that leaves the samples as they
     * are. A direct USB output plugs in here through DefaultAudioSink.Builder.setAudioOutputProvider.
     */
    private fun buildAudioSink(policy: PlaybackPolicy): AudioSink =
        DefaultAudioSink.Builder(this)
            .setAudioProcessors(arrayOf(pcmProcessor))
            .setEnableFloatOutput(policy.directness == DirectnessPreference.RequireBitPerfect)
            // A direct USB output sizes its own buffer; media3 takes either it or an AudioTrack buffer size.
            .apply { androidUsbUacDirectAudioOutputProvider(this@AndroidPlaybackService)?.let { setAudioOutputProvider(it) } ?: setAudioTrackBufferSizeProvider { minBufferSize, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxSpeed ->
                if (outputMode != DefaultAudioSink.OUTPUT_MODE_PCM) {
                    DefaultAudioSink.AudioTrackBufferSizeProvider.DEFAULT.getBufferSizeInBytes(
                        minBufferSize, encoding, outputMode, pcmFrameSize, sampleRate, bitrate, maxSpeed,
                    )
                } else {
                    maxOf(minBufferSize, (sampleRate.toLong() * policy.bufferDurationMillis / 1_000 * pcmFrameSize).toInt())
                }
            } }
            .build()

    /**
     * The track's format is not known before it is read, so whether processing alters the samples
     * is judged on stereo 16-bit PCM.
     */
    private fun playbackPolicy(track: LazerTrack): PlaybackPolicy = resolvePcmPlaybackPolicy(
        bitPerfectRequested = exclusiveAudio,
        exclusiveRequested = exclusiveAudio,
        processingActive = androidPcmDspMayModifySamples(
            equalizer,
            48_000,
            2,
            AudioFormat.ENCODING_PCM_16BIT,
            replayGainDb = androidReplayGainDb(track, replayGainMode),
        ),
        bufferDurationMillis = PCM_BUFFER_MILLIS,
    )

    // Rebuilds the player at its position when the settings now call for the other output path.
    private fun reloadIfOutputChanged() {
        val current = player ?: return
        val track = LazerPlaybackStateStore.snapshot.value.track ?: return
        val bitPerfect = playbackPolicy(track).directness == DirectnessPreference.RequireBitPerfect
        if (bitPerfect != bitPerfectOutput) load(track, current.playWhenReady, current.currentPosition)
    }

    /**
     * Asks the gateway at the audio quality of the settings, unless the cache already holds the
     * stream.
     */
    internal suspend fun resolveStreamUrl(trackId: Long): AndroidResolvedAudioStream {
        val owner = checkNotNull(lazerPlayer) { "No player bound" }
        val gateway = checkNotNull(owner.gateway) { "No gateway to resolve $trackId" }
        val key = AndroidStreamCacheKey(trackId, owner.audioQuality())
        streamUrls[key]?.let { return it }
        val url = checkNotNull(gateway.songStreamUrl(trackId, key.quality)) { "No stream URL for $trackId" }
        return AndroidResolvedAudioStream(url, PlaybackSourceSnapshot(PlaybackSourceStatus.Resolved))
            .also { streamUrls[key] = it }
    }

    // Resolves the gateway songs before and after the current track in the queue, failures ignored.
    internal fun prefetchAdjacentStreamUrls() {
        val queue = lazerPlayer?.currentQueue() ?: return
        val index = queue.indexOfFirst { it.id == LazerPlaybackStateStore.snapshot.value.track?.id }
        if (index < 0) return
        listOf(index - 1, index + 1)
            .map { queue[(it + queue.size) % queue.size] }
            .filter { it.source == LazerTrackSource.GatewaySong && it.id != queue[index].id }
            .distinct()
            .forEach { track -> scope.launch { runCatching { resolveStreamUrl(track.id) } } }
    }

    /**
     * Publishes the player's position for the current track; the session and notification follow
     * changes of the play state only, since the session runs the position on by itself.
     */
    internal fun publishCurrentState(isPreparing: Boolean, isPlaying: Boolean) {
        val current = player ?: return
        val track = LazerPlaybackStateStore.snapshot.value.track ?: return
        val position = publishPosition(current, track, isPreparing, isPlaying)
        if (sessionPlayState == isPreparing to isPlaying) return
        sessionPlayState = isPreparing to isPlaying
        updateSession(track, isPlaying, position, isPreparing)
        if (preparedGeneration == loadingGeneration) ensureForeground(track, isPreparing)
    }

    // Buffering counts as preparing; the session also carries how far the player has buffered.
    internal fun publishBufferedFraction(player: ExoPlayer, track: LazerTrack) {
        val buffering = player.playbackState == Player.STATE_BUFFERING
        val position = publishPosition(player, track, buffering, player.isPlaying)
        updateSession(track, player.isPlaying, position, buffering)
    }

    private fun publishPosition(current: ExoPlayer, track: LazerTrack, isPreparing: Boolean, isPlaying: Boolean): Long {
        val position = current.currentPosition.coerceAtLeast(0L)
        val duration = current.duration.takeIf { it > 0L } ?: track.durationMillis
        LazerPlaybackStateStore.update { state ->
            if (state.track?.id != track.id) {
                state
            } else {
                state.copy(
                    isPlaying = isPlaying,
                    isPreparing = isPreparing,
                    positionMillis = position,
                    progress = if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                )
            }
        }
        return position
    }

    // The load stops where it is and the message is shown as a toast.
    internal fun publishError(message: String) {
        handler.removeCallbacks(progressReporter)
        releasePreparationWakeLock(loadingGeneration)
        player?.pause()
        LazerPlaybackStateStore.update { it.copy(isPlaying = false, isPreparing = false) }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    internal fun playOnCompletion() {
        handler.removeCallbacks(progressReporter)
        savedPositions.edit().clear().apply()
        lazerPlayer?.playOnCompletion()
    }

    private fun acquirePreparationWakeLock(generation: Long) {
        val lock = preparationWakeLock
            ?: (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lazer:preparation")
                .apply { setReferenceCounted(false) }
                .also { preparationWakeLock = it }
        wakeLockGeneration = generation
        lock.acquire(PREPARATION_WAKE_LOCK_TIMEOUT_MILLIS)
    }

    // Only the load that took the lock last releases it.
    internal fun releasePreparationWakeLock(generation: Long) {
        if (generation != wakeLockGeneration) return
        preparationWakeLock?.takeIf { it.isHeld }?.release()
    }

    // Levels are captured from the session's output while the setting is on.
    internal fun retargetAudioLevelCapture(audioSessionId: Int) {
        releaseAudioLevelCapture()
        if (!audioLevelsEnabled || audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        audioLevelVisualizer = runCatching {
            Visualizer(audioSessionId).apply {
                captureSize = AUDIO_LEVEL_CAPTURE_SIZE
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) = Unit

                        override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                            if (fft == null || audioLevelVisualizer !== visualizer) return
                            LazerAudioLevels.publish(audioLevelsFromFft(LazerAudioLevels.levels.value, fft, samplingRate))
                        }
                    },
                    AUDIO_LEVEL_CAPTURE_RATE_MILLIHERTZ.coerceAtMost(Visualizer.getMaxCaptureRate().takeIf { it > 0 } ?: Int.MAX_VALUE),
                    false,
                    true,
                )
                enabled = true
            }
        }.onFailure { Log.w("LazerPlayback", "Audio level capture unavailable", it) }.getOrNull()
    }

    private fun releaseAudioLevelCapture() {
        audioLevelVisualizer?.release()
        audioLevelVisualizer = null
        LazerAudioLevels.clear()
    }

    internal fun requestAudioFocus(): Boolean {
        val request = audioFocusRequest
            ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setOnAudioFocusChangeListener(::onAudioFocusChange, handler)
                .build()
                .also { audioFocusRequest = it }
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    // A lasting loss pauses; a passing one pauses until the focus comes back.
    private fun onAudioFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> if (resumeOnFocusGain) {
                resumeOnFocusGain = false
                player?.play()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                resumeOnFocusGain = false
                pause()
            }
            else -> if (player?.isPlaying == true) {
                resumeOnFocusGain = true
                player?.pause()
            }
        }
    }

    internal fun audioFocusFailureMessage(): String = tr("status.audio_focus_fail")

    // Metadata is set again only when the track or its artwork changes.
    internal fun updateSession(track: LazerTrack, isPlaying: Boolean, positionMillis: Long, isPreparing: Boolean) {
        val session = mediaSession ?: return
        if (sessionMetadataFor != track.id to artworkBitmap) {
            sessionMetadataFor = track.id to artworkBitmap
            session.setMetadata(
                androidSessionMetadataBuilder(track)
                    .apply { artworkBitmap?.let { putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) } }
                    .build(),
            )
        }
        val state = when {
            isPreparing -> PlaybackState.STATE_BUFFERING
            isPlaying -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(state, positionMillis, if (isPlaying) 1f else 0f)
                .setBufferedPosition(player?.bufferedPosition ?: 0L)
                .build(),
        )
    }

    /**
     * Shows the track's notification and keeps the service in the foreground; under the
     * system-media interface the notification is tied to the media session.
     */
    internal fun ensureForeground(track: LazerTrack, isPreparing: Boolean) {
        if (!started) {
            started = true
            startService(Intent(this, AndroidPlaybackService::class.java))
        }
        val playing = player?.isPlaying == true
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(track.title)
            .setContentText(track.artist)
            .setLargeIcon(artworkBitmap)
            .setOngoing(playing || isPreparing)
            .setContentIntent(
                packageManager.getLaunchIntentForPackage(packageName)?.let {
                    PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
                },
            )
            .addAction(notificationAction(android.R.drawable.ic_media_previous, tr("player.previous"), ACTION_PREVIOUS))
            .addAction(
                if (playing) {
                    notificationAction(android.R.drawable.ic_media_pause, tr("player.pause"), ACTION_PLAY_PAUSE)
                } else {
                    notificationAction(android.R.drawable.ic_media_play, tr("player.play"), ACTION_PLAY_PAUSE)
                },
            )
            .addAction(notificationAction(android.R.drawable.ic_media_next, tr("player.next"), ACTION_NEXT))
        mediaSession?.let {
            builder.setStyle(Notification.MediaStyle().setMediaSession(it.sessionToken).setShowActionsInCompactView(0, 1, 2))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }
    }

    private fun notificationAction(icon: Int, title: String, action: String): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, icon),
            title,
            PendingIntent.getService(
                this,
                action.hashCode(),
                Intent(this, AndroidPlaybackService::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        ).build()

    private fun savedPosition(): AndroidSavedPlaybackPosition? =
        savedPositions.getLong("track", -1L).takeIf { it != -1L }?.let {
            AndroidSavedPlaybackPosition(it, savedPositions.getLong("position", 0L))
        }

    // Keeps where the current track stands, to resume it when it is next loaded from nothing.
    private fun savePosition() {
        val current = player ?: return
        val track = LazerPlaybackStateStore.snapshot.value.track ?: return
        savedPositions.edit().putLong("track", track.id).putLong("position", current.currentPosition).apply()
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

    // The music the tone paused comes back at its place, unless another track was loaded meanwhile.
    internal fun restoreMusicAfterTest(resumeState: PcmTestToneResumeState) {
        val track = resumeState.track ?: return
        val current = player ?: return
        if (LazerPlaybackStateStore.snapshot.value.track?.id != track.id) return
        current.seekTo(resumeState.positionMillis)
        if (resumeState.wasPlaying && requestAudioFocus()) current.play()
    }

    // With no track loaded and no tone running, the service leaves the foreground.
    internal fun stopToneForegroundIfIdle() {
        if (LazerPlaybackStateStore.snapshot.value.track != null || pcmTestToneJob != null) return
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    internal fun pause() {
        player?.pause()
        savePosition()
    }

    internal fun resume() {
        val current = player ?: return
        if (!requestAudioFocus()) {
            publishError(audioFocusFailureMessage())
            return
        }
        current.play()
    }

    internal fun seekTo(positionMillis: Long) {
        val current = player ?: return
        current.seekTo(positionMillis)
        val track = LazerPlaybackStateStore.snapshot.value.track ?: return
        val position = publishPosition(current, track, isPreparing = false, isPlaying = current.isPlaying)
        updateSession(track, current.isPlaying, position, isPreparing = false)
    }

    /**
     * Ends the current load and its player, focus, notification and session state; LazerPlayer
     * publishes the empty snapshot.
     */
    internal fun stopAndClearSession() {
        savePosition()
        loadingGeneration += 1
        artworkGeneration += 1
        releasePlayback()
        mediaSession?.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0L, 0f).build())
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (started) stopSelf()
        started = false
    }

    private fun releasePlayback() {
        handler.removeCallbacks(progressReporter)
        player?.release()
        player = null
        artworkBitmap = null
        sessionMetadataFor = null
        sessionPlayState = null
        releaseAudioLevelCapture()
        releasePreparationWakeLock(wakeLockGeneration)
        audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        resumeOnFocusGain = false
    }

    internal fun updateExclusiveAudio(enabled: Boolean) {
        exclusiveAudio = enabled
        reloadIfOutputChanged()
    }

    /**
     * The system-media interface has a media session that the system's controls and the
     * notification use; the independent one has none.
     */
    internal fun updatePlaybackInterface(systemMedia: Boolean) {
        systemMediaInterface = systemMedia
        if (!systemMedia) {
            mediaSession?.release()
            mediaSession = null
        } else if (mediaSession == null) {
            mediaSession = MediaSession(this, "Lazer").apply {
                setCallback(
                    object : MediaSession.Callback() {
                        override fun onPlay() = resume()

                        override fun onPause() = pause()

                        override fun onSkipToNext() {
                            lazerPlayer?.next()
                        }

                        override fun onSkipToPrevious() {
                            lazerPlayer?.previous()
                        }

                        override fun onSeekTo(pos: Long) = seekTo(pos)

                        override fun onStop() {
                            lazerPlayer?.stopAndClearSession()
                        }
                    },
                    handler,
                )
                isActive = true
            }
        }
        sessionMetadataFor = null
        val playback = LazerPlaybackStateStore.snapshot.value
        val track = playback.track ?: return
        if (player == null) return
        updateSession(track, playback.isPlaying, playback.positionMillis, playback.isPreparing)
        ensureForeground(track, playback.isPreparing)
    }

    internal fun updateReplayGainMode(mode: LazerReplayGainMode) {
        replayGainMode = mode
        pcmProcessor.replayGainDb = androidReplayGainDb(LazerPlaybackStateStore.snapshot.value.track, mode)
        reloadIfOutputChanged()
    }

    internal fun updateEqualizer(state: LazerEqualizerState) {
        equalizer = state
        pcmProcessor.state = state
        reloadIfOutputChanged()
    }

    internal fun updateAudioLevels(enabled: Boolean) {
        audioLevelsEnabled = enabled
        val current = player
        if (enabled && current != null) retargetAudioLevelCapture(current.audioSessionId) else releaseAudioLevelCapture()
    }

    private companion object {
        const val NOTIFICATION_CHANNEL_ID = "lazer.playback"
        const val NOTIFICATION_ID = 1
        const val ACTION_PREVIOUS = "dev.brivanix.lazer.action.PREVIOUS"
        const val ACTION_PLAY_PAUSE = "dev.brivanix.lazer.action.PLAY_PAUSE"
        const val ACTION_NEXT = "dev.brivanix.lazer.action.NEXT"
        const val PCM_BUFFER_MILLIS = 250
        const val PREPARATION_WAKE_LOCK_TIMEOUT_MILLIS = 30_000L
        const val SESSION_ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_STOP
    }
}
