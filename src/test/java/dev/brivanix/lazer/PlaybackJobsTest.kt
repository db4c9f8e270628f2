package dev.brivanix.lazer

import android.app.Notification
import android.media.AudioFormat
import android.media.AudioManager
import android.media.audiofx.Visualizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import lazer.stubs.StubMusicService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer

/** The playback jobs, from the controller through LazerPlayer to the bound AndroidPlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<LazerGatewayController>()
    private var stub: StubMusicService? = null
    // What the player writes to the AudioTrack: its encoding and samples.
    private var outEncoding = 0
    /**
     * The writing thread appends here while a test reads the list, so rms reads it only under the
     * list's lock.
     */
    private val out = java.util.Collections.synchronizedList(mutableListOf<Double>())
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
        outEncoding = format.encoding
        val b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder())
        // Float samples are kept as they are, and 16-bit samples are scaled by 1/32768, so both
        // land in the same range of -1.0 to just under 1.0.
        if (format.encoding == AudioFormat.ENCODING_PCM_FLOAT) while (b.remaining() >= 4) out += b.float.toDouble()
        else while (b.remaining() >= 2) out += b.short / 32768.0
    }

    init { ShadowAudioTrack.addAudioDataListener(listener) }

    @After
    fun stop() {
        // The listener list lives on the shadow class, so a listener left behind would keep
        // filling this instance's list during later tests.
        ShadowAudioTrack.removeAudioDataListener(listener)
        started.forEach { it.player.stopAndClearSession(); it.close() }
        stub?.stop()
        idle()
    }

    /**
     * The controller is recorded for teardown before the wait, so a controller whose service never
     * binds is still closed.
     */
    private fun start(c: LazerGatewayController = startController()) = c.also { started += it; await { it.player.service != null } }
    private val LazerGatewayController.now get() = player.snapshot.value
    private val LazerGatewayController.service get() = player.service!!
    private fun LazerGatewayController.playing(title: String) = await(stepMillis = 10) { now.track?.title == title && now.isPlaying }
    // The AudioTrack stand-in takes a whole track at once, so a seek (each to a new place, as one to
    // the current position does nothing) has the samples written again.
    private var seeks = 0L
    /**
     * Worked number: the tone peaks at a quarter of full scale, so untouched output gives an RMS
     * near 0.25 / √2 ≈ 0.177.
     */
    private fun LazerGatewayController.rms(): Double {
        out.clear()
        // Each call seeks to a new second (1 s, then 2 s, and so on), because a seek to the
        // current position writes nothing.
        seekTo(1_000 * ++seeks)
        // It waits past 20,000 samples and measures only the last 10,000, which keeps the result
        // away from the first samples written after the clear.
        await(stepMillis = 10) { out.size > 20_000 }
        return synchronized(out) { sqrt(out.takeLast(10_000).sumOf { it * it } / 10_000) }
    }

    // A WAV of a 1 kHz tone in 16 or 24 bit, 44.1 kHz stereo.
    private fun wav(name: String, millis: Int = 3_000, bits: Int = 16): LazerPickedAudioFile {
        // At the defaults this gives 44,100 × 3,000 / 1,000 = 132,300 frames, and 132,300 × 2
        // channels × 2 bytes = 529,200 data bytes.
        val frames = 44_100 * millis / 1000
        val size = frames * 2 * bits / 8
        val b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        // Builds a 44-byte header. The RIFF size counts everything after its own field (36 +
        // data). Then come a 16-byte fmt chunk with format 1 (PCM), two channels, a byte rate and
        // block align derived from bits, and the data size.
        b.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2)
            .putInt(44_100).putInt(44_100 * 2 * bits / 8).putShort((2 * bits / 8).toShort()).putShort(bits.toShort())
            .put("data".toByteArray()).putInt(size)
        // One sample per channel, so i / 2 gives both channels of a frame the same value. Full
        // scale is 1 shl (bits - 1), so the peak is 8,192 at 16 bits.
        repeat(frames * 2) { i ->
            val v = (sin(2 * PI * 1000 * (i / 2) / 44_100) * 0.25 * (1 shl (bits - 1))).toInt()
            // 24-bit samples go out as three little-endian bytes, and the top byte carries the
            // sign.
            if (bits == 16) b.putShort(v.toShort()) else b.put(v.toByte()).put((v shr 8).toByte()).put((v shr 16).toByte())
        }
        val file = File(app.filesDir, "$name.wav").apply { writeBytes(b.array()) }
        // The file's Uri points at the WAV just written under the app's files directory.
        return LazerPickedAudioFile(Uri(file), name, "Local", "", millis.toLong())
    }

    private fun Uri(file: File) = android.net.Uri.fromFile(file).toString()

    /**
     * Starts a controller, queues one generated file per name, and waits until the first of them
     * is playing.
     */
    private fun local(vararg names: String, millis: Int = 3_000) = start().also { c ->
        c.playLocalAudioFiles(names.map { wav(it, millis) })
        c.playing(names.first())
    }

    @Test
    fun aTrackFromAListIsResolvedPreparedAndPlayedWithItsNeighboursPrefetched() {
        // The stub is kept in a field so that teardown stops it.
        val s = StubMusicService().start().also { stub = it }
        val c = start(startOn(s))
        val list = c.homeTracks
        // Fails the next stream URL request, so the first pick cannot resolve and ends in the
        // unplayable toast.
        s.failNext("/songs/stream-url")
        c.play(list, list[0])
        await { ShadowToast.getTextOfLatestToast() == tr("status.track_unplayable") && !c.now.isPreparing }
        c.play(list, list[1])
        assertTrue(c.now.isPreparing && c.now.track == list[1])
        c.playing(list[1].title)
        await(stepMillis = 10) { c.now.positionMillis > 200 && c.now.progress > 0f }
        assertEquals(PlaybackSourceStatus.Prepared, c.now.source?.status)
        assertEquals(PlaybackAudioRendererInputFormatSnapshot(16_000, "PCM 16-bit", 1, "audio/raw"), c.now.audioRendererInputFormat)
        // Four stream URL requests, the failed one included, must be made before the test skips
        // ahead.
        await { s.requestCount("/songs/stream-url") == 4 }
        c.player.next()
        c.playing(list[2].title)
        // The next track came from the cache; only the one after it is new.
        await { s.requestCount("/songs/stream-url") == 5 }
        // The session and the foreground notification show the track and its cover.
        val n = shadowOf(c.service).lastForegroundNotification
        assertEquals(list[2].title, n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.extras.getParcelable<android.media.session.MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION))
        await(stepMillis = 10) { c.service.artworkBitmap != null }
        // The session's metadata is keyed by the playing track's id and carries the same bitmap
        // the service loaded.
        assertEquals(list[2].id to c.service.artworkBitmap, c.service.sessionMetadataFor)
    }

    @Test
    fun pauseResumeSeekAndResumeWhereLeftAfterAStop() {
        val c = local("one", millis = 8_000)
        c.player.pause()
        await(stepMillis = 10) { !c.now.isPlaying }
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Only the next focus request fails. The first resume is refused with the toast, and the
        // second one goes through.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        c.player.resume()
        assertEquals(tr("status.audio_focus_fail"), ShadowToast.getTextOfLatestToast())
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        c.player.resume()
        c.playing("one")
        c.seekTo(5_000)
        await(stepMillis = 10) { c.now.positionMillis >= 5_000 }
        c.player.pause()
        val track = c.now.track!!
        // After a stop and a fresh play of the same track, playback picks up at or past the 5 s
        // where it was paused.
        c.player.stopAndClearSession()
        c.play(listOf(track), track)
        c.playing("one")
        assertTrue(c.now.positionMillis >= 5_000)
    }

    @Test
    fun nextPreviousAndEachPlayModeAtTheEndOfATrack() {
        // Tracks of 400 ms end quickly, so each play mode is seen acting at a track's end.
        // Previous from the first track wraps to the last.
        val c = local("a", "b", "c", millis = 400)
        c.player.previous()
        c.playing("c")
        c.player.next()
        c.playing("a")
        c.setPlayMode(LazerPlayMode.RepeatOne)
        // Repeat one reloads the same track at its end. This shows as a higher loading generation
        // while the title stays a.
        val load = c.service.loadingGeneration
        await(stepMillis = 10) { c.service.loadingGeneration > load }
        c.playing("a")
        c.setPlayMode(LazerPlayMode.Loop)
        c.playing("b")
        c.setPlayMode(LazerPlayMode.Shuffle)
        c.player.next()
        // Shuffle is only checked to leave b and keep playing, since the test does not fix which
        // track it picks.
        await(stepMillis = 10) { c.now.track?.title != "b" && c.now.isPlaying }
    }

    @Test
    fun playAtRemoveAndMoveInTheQueue() {
        val c = local("a", "b", "c")
        c.playQueueAt(2)
        c.playing("c")
        c.moveInQueue(2, 0)
        assertEquals(listOf("c", "a", "b"), c.player.currentQueue().map { it.title })
        // Removing the playing track at index 0 hands playback to a, which takes its place.
        c.removeFromQueue(0)
        c.playing("a")
        assertEquals(listOf("a", "b"), c.player.currentQueue().map { it.title })
    }

    @Test
    fun equalizerPreviewAndSaveChangeTheSamples() {
        val c = local("eq", millis = 20_000)
        val flat = c.rms()
        // Raises only the 1 kHz band, the tone's own frequency, by 12 dB. That is about ×3.98 in
        // amplitude, hence the check for more than three times the flat RMS.
        val boost = c.equalizer.copy(enabled = true, bands = c.equalizer.bands.map { if (it.frequencyHz == 1_000.0) it.copy(gainDb = 12.0) else it })
        c.previewEqualizer(boost)
        assertTrue(c.rms() > flat * 3)
        // c.equalizer still holds the unboosted settings after the preview, so applying it brings
        // the samples back to within 5% of flat.
        c.updateEqualizer(c.equalizer)
        assertEquals(flat, c.rms(), flat * 0.05)
        c.updateEqualizer(boost)
        // A fresh settings store over the same preferences reads the saved boost back, which shows
        // the update was persisted.
        assertEquals(boost, LazerSettingsStore(LazerPreferences(app, "lazer.settings"), false).equalizer)
    }

    @Test
    fun replayGainModesPickTheTagsGain() {
        val c = start()
        c.playLocalAudioFiles(listOf(wav("rg", 20_000).copy(replayGain = LazerReplayGainTags(trackGainDb = -6.0, albumGainDb = -12.0))))
        c.playing("rg")
        val off = c.rms()
        c.updateReplayGainMode(LazerReplayGainMode.Track)
        // -6 dB is a factor of 10^(-6/20) ≈ 0.501, hence half. Album mode's -12 dB gives ≈ 0.251,
        // a quarter.
        assertEquals(off / 2, c.rms(), off * 0.05)
        c.updateReplayGainMode(LazerReplayGainMode.Album)
        assertEquals(off / 4, c.rms(), off * 0.05)
    }

    @Test
    fun exclusiveAudioKeepsHighResolutionSamplesUnconverted() {
        val c = start()
        c.playLocalAudioFiles(listOf(wav("hires", 20_000, bits = 24)))
        c.playing("hires")
        c.rms()
        // Without exclusive audio the 24-bit file reaches the track as 16-bit PCM. With it turned
        // on, the samples arrive as float once playback is back.
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, outEncoding)
        c.updateExclusiveAudio(true)
        c.playing("hires")
        c.rms()
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, outEncoding)
    }

    @Test
    fun audioReactiveLevelsFollowTheSessionsSpectrum() {
        // The visualizer needs the record audio permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val c = local("levels")
        c.updateAudioReactiveLevels(true)
        val visualizer: Visualizer = c.service.audioLevelVisualizer!!
        Shadow.extract<ShadowVisualizer>(visualizer).apply {
            setSource(object : ShadowVisualizer.VisualizerSource {
                // Visualizer rates are in millihertz, so this is 44.1 kHz.
                override fun getSamplingRate() = 44_100_000
                // FFT bytes after the first two hold real and imaginary parts in pairs. Index 20
                // is therefore bin 10's real part, the only energy given, and it has to raise
                // level 1.
                override fun getFft(fft: ByteArray) = 0.also { fft[2 * 10] = 100 }
            })
            triggerDataCapture()
        }
        assertEquals(4, LazerAudioLevels.levels.value?.size)
        assertTrue(LazerAudioLevels.levels.value!![1] > 0f)
        c.updateAudioReactiveLevels(false)
        // Turning the levels off clears them to null, not to zeros.
        assertNull(LazerAudioLevels.levels.value)
    }

    @Test
    fun theIndependentInterfaceDropsTheMediaSession() {
        val c = local("iface")
        c.updateIndependentPlayback(true)
        // With independent playback on, the service drops its media session and the notification
        // carries no session token. Turning it off puts the token back.
        assertNull(c.service.mediaSession)
        assertNull(shadowOf(c.service).lastForegroundNotification.extras.get(Notification.EXTRA_MEDIA_SESSION))
        c.updateIndependentPlayback(false)
        assertNotNull(shadowOf(c.service).lastForegroundNotification.extras.get(Notification.EXTRA_MEDIA_SESSION))
    }

    @Test
    fun aPcmTestTonePausesTheMusicAndGivesItBack() {
        val c = local("music", millis = 20_000)
        c.player.startPcmTestTone(LazerPcmTestFormat(48_000, 2, AudioFormat.ENCODING_PCM_16BIT))
        // The status reads Starting as soon as the call returns, before the tone has run.
        assertEquals(LazerPcmTestToneStatus.Starting, LazerPcmTestToneStateStore.state.value.status)
        await(stepMillis = 10) { LazerPcmTestToneStateStore.state.value.status == LazerPcmTestToneStatus.Completed }
        assertEquals(LazerMixerPreferenceStatus.NotAvailable, LazerPcmTestToneStateStore.state.value.mixerPreference)
        // The music plays again once the tone completes.
        c.playing("music")
    }
}
