/*
 * Checks the pure rules beneath playback without a running player. These cover how the PCM policy
 * maps to the native bit-perfect flag and when the DSP counts as changing samples. They also cover
 * how ReplayGain tags become a gain, what each biquad band kind does to a sine, and how the
 * equalizer processor rewrites 16- and 24-bit buffers. The last checks are how audio levels rise
 * and decay, and how the stream URL cache evicts. Each test feeds fixed inputs and compares the
 * result against worked numbers.
 */
package dev.brivanix.lazer

import android.media.AudioFormat
import androidx.media3.common.audio.AudioProcessor
import dev.brivanix.lazer.DirectnessPreference.PreferBitPerfect
import dev.brivanix.lazer.DirectnessPreference.PreferCompatibility
import dev.brivanix.lazer.DirectnessPreference.RequireBitPerfect
import dev.brivanix.lazer.OutputFallbackPolicy.ConvertToDeviceFormat
import dev.brivanix.lazer.OutputFallbackPolicy.Fail
import dev.brivanix.lazer.gateway.AudioQuality
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DSP, ReplayGain, output policy and cache rules that playback rests on. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val flat = LazerEqualizerState()
    private val s16 = AudioFormat.ENCODING_PCM_16BIT

    @Test
    fun bitPerfectIsRequiredOnlyWhenNothingProcessesTheSamples() {
        // With the first two flags set and the third clear, the policy demands bit-perfect output
        // and fails rather than converting. Setting the third drops it to a preference with
        // conversion.
        val strict = resolvePcmPlaybackPolicy(true, true, false, 250)
        assertEquals(RequireBitPerfect to Fail, strict.directness to strict.fallback)
        assertEquals(1, strict.toNativePcmBitPerfectFlag())
        assertEquals(PreferBitPerfect to ConvertToDeviceFormat, resolvePcmPlaybackPolicy(true, true, true, 250).let { it.directness to it.fallback })
        val loose = resolvePcmPlaybackPolicy(false, false, false, 250)
        assertEquals(PreferCompatibility, loose.directness)
        assertEquals(0, loose.toNativePcmBitPerfectFlag())
        // The native flag is defined only for RequireBitPerfect with Fail (1) and
        // PreferCompatibility with ConvertToDeviceFormat (0). Any other pairing throws.
        assertThrows(IllegalArgumentException::class.java) { strict.copy(fallback = ConvertToDeviceFormat).toNativePcmBitPerfectFlag() }
        assertThrows(IllegalArgumentException::class.java) { loose.copy(fallback = Fail).toNativePcmBitPerfectFlag() }
    }

    @Test
    fun theDspCountsAsActiveOnlyForWhatWouldChangeTheSamples() {
        // A disabled flat equalizer at stereo 16-bit changes nothing, while merely enabling it
        // counts as active.
        assertFalse(androidPcmDspMayModifySamples(flat, 48_000, 2, s16))
        assertTrue(androidPcmDspMayModifySamples(flat.copy(enabled = true), 48_000, 2, s16))
        // At six channels neither the enabled equalizer nor the limiter counts, yet a -3 dB
        // ReplayGain still does.
        assertFalse(androidPcmDspMayModifySamples(flat.copy(enabled = true, limiterEnabled = true), 48_000, 6, s16))
        assertTrue(androidPcmDspMayModifySamples(flat, 48_000, 6, s16, replayGainDb = -3.0))
        assertTrue(androidPcmDspMayModifySamples(flat.copy(limiterEnabled = true), 48_000, 1, s16))
        // The limiter counts for mono 16-bit, but not for 8-bit samples or offloaded output.
        assertFalse(androidPcmDspMayModifySamples(flat.copy(limiterEnabled = true), 48_000, 2, AudioFormat.ENCODING_PCM_8BIT))
        assertFalse(androidPcmDspMayModifySamples(flat.copy(limiterEnabled = true), 48_000, 2, s16, offload = true))
        // Enabled with no bands and a zero preamp, there is nothing to apply, so it counts as
        // inactive.
        assertFalse(androidPcmDspMayModifySamples(flat.copy(enabled = true, bands = emptyList(), preampDb = 0.0), 48_000, 2, s16))
    }

    @Test
    fun replayGainTakesTheModesTagThenTheOtherAndKeepsThePeakBelowFullScale() {
        fun track(tags: LazerReplayGainTags) = LazerTrack(1, "t", "a", replayGain = tags)
        val trackOnly = track(LazerReplayGainTags(trackGainDb = -6.0))
        assertEquals(0.0, androidReplayGainDb(trackOnly, LazerReplayGainMode.Off), 0.0)
        // Album mode with only a track tag falls back to the track gain.
        assertEquals(-6.0, androidReplayGainDb(trackOnly, LazerReplayGainMode.Album), 0.0)
        // A 10 dB tag with a 0.5 peak is capped where the peak reaches full scale: 0.5 ×
        // 10^(6.02/20) ≈ 1.0.
        assertEquals(6.02, androidReplayGainDb(track(LazerReplayGainTags(trackGainDb = 10.0, trackPeak = 0.5)), LazerReplayGainMode.Track), 0.01)
        // A 30 dB album tag with no peak comes out as no gain at all. NaN also becomes 0, while
        // -60 dB passes through unchanged.
        assertEquals(0.0, androidReplayGainDb(track(LazerReplayGainTags(albumGainDb = 30.0)), LazerReplayGainMode.Album), 0.0)
        assertEquals(0.0, normalizeAndroidReplayGainDb(Double.NaN), 0.0)
        assertEquals(-60.0, normalizeAndroidReplayGainDb(-60.0), 0.0)
    }

    // The steady amplitude of a unit sine at [hz] after the band's filter, at 48 kHz.
    private fun gainAt(band: LazerEqBand, hz: Double): Double {
        // At 48 kHz, 9,600 samples are 0.2 s. Dropping the first 4,800 skips the filter's
        // settling, and the largest remaining magnitude is the steady amplitude.
        val coefficients = FloatBiquadCoefficients.forBand(band, 48_000)!!
        val state = FloatBiquadState(1)
        return (0 until 9_600).map { state.process(coefficients, sin(2 * PI * hz * it / 48_000), 0) }.drop(4_800).maxOf { abs(it) }
    }

    @Test
    fun eachBandKindShapesTheGainItNames() {
        // A zero sample rate or a zero band frequency yields no coefficients.
        assertNull(FloatBiquadCoefficients.forBand(LazerEqBand(1_000.0), 0))
        assertNull(FloatBiquadCoefficients.forBand(LazerEqBand(0.0), 48_000))
        // 6.02 dB is a gain of 2.0, so the peak band doubles a sine at its centre.
        assertEquals(2.0, gainAt(LazerEqBand(1_000.0, gainDb = 6.02), 1_000.0), 0.02)
        // The low shelf doubles 20 Hz but leaves 5 kHz at unity, and the high shelf mirrors this
        // at 20 kHz.
        assertEquals(2.0, gainAt(LazerEqBand(100.0, gainDb = 6.02, kind = LazerEqBandKind.LowShelf), 20.0), 0.05)
        assertEquals(1.0, gainAt(LazerEqBand(100.0, gainDb = 6.02, kind = LazerEqBandKind.LowShelf), 5_000.0), 0.02)
        assertEquals(2.0, gainAt(LazerEqBand(5_000.0, gainDb = 6.02, kind = LazerEqBandKind.HighShelf), 20_000.0), 0.05)
        // Pass and notch kinds are judged by what they remove: under 2% of the input is left. The
        // all-pass keeps amplitude at 1.0 away from its centre.
        assertTrue(gainAt(LazerEqBand(1_000.0, kind = LazerEqBandKind.LowPass), 10_000.0) < 0.02)
        assertTrue(gainAt(LazerEqBand(1_000.0, kind = LazerEqBandKind.HighPass), 100.0) < 0.02)
        assertTrue(gainAt(LazerEqBand(1_000.0, q = 5.0, kind = LazerEqBandKind.Notch), 1_000.0) < 0.02)
        assertEquals(1.0, gainAt(LazerEqBand(1_000.0, kind = LazerEqBandKind.AllPass), 3_000.0), 0.01)
    }

    private fun AndroidPcmEqualizerProcessor.run(encoding: Int, vararg samples: Int): List<Int> {
        // Mono at 48 kHz. flush follows configure so the new format takes effect before any input
        // is queued.
        configure(AudioProcessor.AudioFormat(48_000, 1, encoding))
        flush()
        val bytes = if (encoding == s16) 2 else 3
        val input = ByteBuffer.allocateDirect(samples.size * bytes).order(ByteOrder.nativeOrder())
        // 24-bit samples are packed as three little-endian bytes, whatever the native order.
        samples.forEach { if (bytes == 2) input.putShort(it.toShort()) else input.put(it.toByte()).put((it shr 8).toByte()).put((it shr 16).toByte()) }
        queueInput(input.apply { flip() })
        val output = getOutput()
        return List(samples.size) {
            // Only the top byte is read without masking, so its sign extends into the rebuilt
            // 24-bit value.
            if (bytes == 2) output.short.toInt() else (output.get().toInt() and 0xFF) or ((output.get().toInt() and 0xFF) shl 8) or (output.get().toInt() shl 16)
        }
    }

    @Test
    fun theProcessorPassesUntouchedAppliesGainAndLimitsBelowFullScale() {
        val processor = AndroidPcmEqualizerProcessor()
        // With default settings, both extremes and a small value come back bit-exact.
        assertEquals(listOf(-32_768, 5, 32_767), processor.run(s16, -32_768, 5, 32_767))
        processor.replayGainDb = -6.0206
        // -6.0206 dB is a factor of 0.5, which halves ±1,000,000 to ±500,000 in 24-bit.
        assertEquals(listOf(-500_000, 500_000), processor.run(AudioFormat.ENCODING_PCM_24BIT_PACKED, -1_000_000, 1_000_000))
        processor.replayGainDb = 6.0
        processor.state = flat.copy(limiterEnabled = true)
        // +6 dB would lift 20,000 to about 39,900, past 16-bit full scale. With the limiter on,
        // every output stays at or under 29,205.
        assertTrue(processor.run(s16, *IntArray(480) { 20_000 }).all { it <= 29_205 })
    }

    @Test
    fun audioLevelsRiseFastAndFallSlowly() {
        // Bin 10's real part at 127 gives level 1 a value of 0.55 and leaves level 0 at zero. A
        // silent frame after it lets level 1 fall only to 0.82 of that.
        val fft = ByteArray(1_024).also { it[2 * 10] = 127 }
        val up = audioLevelsFromFft(null, fft, 44_100_000)
        assertEquals(0f, up[0], 0f)
        assertEquals(0.55f, up[1], 0.001f)
        assertEquals(up[1] * 0.82f, audioLevelsFromFft(up, ByteArray(1_024), 44_100_000)[1], 0.001f)
    }

    @Test
    fun theStreamCacheKeepsTheSixLatestUsedAndSeparatesQualities() {
        val cache = StreamUrlsCache()
        fun key(id: Long, quality: AudioQuality = AudioQuality.STANDARD) = AndroidStreamCacheKey(id, quality)
        (1L..6L).forEach { cache[key(it)] = AndroidResolvedAudioStream("u$it", PlaybackSourceSnapshot(PlaybackSourceStatus.Resolved)) }
        // Six standard-quality entries fill the cache. Reading key 1 makes it the most recently
        // used, so adding the HIRES entry for track 1 evicts track 2, the eldest.
        cache[key(1)]
        cache[key(1, AudioQuality.HIRES)] = AndroidResolvedAudioStream("hires", PlaybackSourceSnapshot(PlaybackSourceStatus.Resolved))
        // Track 1 appears twice in the keys, once per quality, and the set collapses it, leaving
        // 1, 3, 4, 5 and 6.
        assertEquals(setOf(1L, 3L, 4L, 5L, 6L, 1L), cache.keys.map { it.trackId }.toSet())
        assertNull(cache[key(2)])
        assertEquals("hires", cache[key(1, AudioQuality.HIRES)]?.url)
    }
}
