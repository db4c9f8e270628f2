/*
 * Applies a preamp, EQ bands, ReplayGain and a peak limiter to PCM samples inside a media3 audio
 * pipeline. androidPcmDspMayModifySamples decides whether any stage would change the samples, and
 * androidReplayGainDb turns track tags into a gain. The processor decodes each sample to a double
 * near the range -1 to 1, runs it through the active stages one frame at a time, and encodes it
 * back in the same format. Filter history and limiter gain carry over from one buffer to the next,
 * and onFlush resets both.
 */
package dev.brivanix.lazer

import android.media.AudioFormat
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * normalizeAndroidReplayGainDb replaces any gain outside this range with 0.0 rather than clamping
 * it to the nearest bound.
 */
private const val ANDROID_MIN_REPLAY_GAIN_DB = -60.0
private const val ANDROID_MAX_REPLAY_GAIN_DB = 24.0
/**
 * -1 dB is about 0.891 in linear amplitude.
 */
private const val ANDROID_LIMITER_THRESHOLD_DB = -1.0
/**
 * At 48000 Hz this gives a per-frame release factor of exp(-1/5760), about 0.99983.
 */
private const val ANDROID_LIMITER_RELEASE_SECONDS = 0.12

fun isPcmEqualizerSupportedEncoding(encoding: Int): Boolean = encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || encoding == AudioFormat.ENCODING_PCM_32BIT
/**
 * queueInput uses this same test to choose between copying bytes through and processing them, so
 * the two must agree on when each stage is active.
 */
fun androidPcmDspMayModifySamples(state: LazerEqualizerState, sampleRateHz: Int, channelCount: Int, encoding: Int, offload: Boolean = false, tunneling: Boolean = false, replayGainDb: Double = 0.0): Boolean {
    if (sampleRateHz <= 0 || channelCount !in 1..8 || !isPcmEqualizerSupportedEncoding(encoding) || offload || tunneling)
        return false
    val bandsActive =
        channelCount <= 2 &&
            state.enabled &&
            state.bands.any { it.enabled && FloatBiquadCoefficients.forBand(it, sampleRateHz) != null }
    // A preamp of exactly 0 dB gives a factor of exactly 1.0, so it does not count as active.
    val preampActive = channelCount <= 2 && state.enabled && 10.0.pow(state.preampDb / 20.0) != 1.0
    // Because && binds tighter than ||, a NaN or infinite ReplayGain makes only that term false.
    return replayGainDb.isFinite() && replayGainDb != 0.0 ||
        (channelCount <= 2 && state.limiterEnabled) ||
        bandsActive ||
        preampActive
}
/**
 * For example, 30 dB becomes 0.0, not 24.0.
 */
internal fun normalizeAndroidReplayGainDb(value: Double): Double = value.takeIf { it.isFinite() && it in ANDROID_MIN_REPLAY_GAIN_DB..ANDROID_MAX_REPLAY_GAIN_DB } ?: 0.0

/**
 * The ReplayGain in dB that [mode] asks for on [track]: the chosen gain, or the other one when that
 * tag is missing, lowered so the tagged peak stays at or below full scale.
 */
internal fun androidReplayGainDb(track: LazerTrack?, mode: LazerReplayGainMode): Double {
    val tags = track?.replayGain ?: return 0.0
    val (gainDb, peak) = when (mode) {
        LazerReplayGainMode.Off -> return 0.0
        LazerReplayGainMode.Track -> (tags.trackGainDb ?: tags.albumGainDb) to (tags.trackPeak ?: tags.albumPeak)
        LazerReplayGainMode.Album -> (tags.albumGainDb ?: tags.trackGainDb) to (tags.albumPeak ?: tags.trackPeak)
    }
    // A peak of 0.5 limits the gain to about 6.02 dB, so a tagged gain of 8 dB becomes 6.02. A
    // missing or non-positive peak sets no limit.
    val peakLimitDb = peak?.takeIf { it > 0.0 }?.let { -20.0 * log10(it) } ?: Double.POSITIVE_INFINITY
    return normalizeAndroidReplayGainDb(minOf(gainDb ?: 0.0, peakLimitDb))
}

/**
 * The playback DSP as a media3 AudioProcessor: preamp and EQ bands (mono or stereo), ReplayGain (up
 * to 8 channels), then the limiter. State and gain are read on each buffer, so edits are heard at
 * once; while androidPcmDspMayModifySamples is false the samples pass through untouched.
 */
@OptIn(markerClass = [UnstableApi::class])
internal class AndroidPcmEqualizerProcessor : BaseAudioProcessor() {
    /**
     * queueInput copies both fields into locals, so one buffer is processed with a single
     * consistent snapshot.
     */
    @Volatile var state = LazerEqualizerState()
    @Volatile var replayGainDb = 0.0

    /**
     * Filters are rebuilt only when the current state is not equal to this value, and rebuilding
     * starts every filter with fresh history.
     */
    private var filtersFor: LazerEqualizerState? = null
    private var filters = emptyList<Pair<FloatBiquadCoefficients, FloatBiquadState>>()
    /**
     * Limiter gain persists across buffers so that release continues smoothly over buffer
     * boundaries.
     */
    private var limiterGain = 1.0

    /**
     * Returning NOT_SET for unsupported input keeps the processor inactive.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        if (isPcmEqualizerSupportedEncoding(inputAudioFormat.encoding) && inputAudioFormat.channelCount in 1..8) {
            inputAudioFormat
        } else {
            AudioProcessor.AudioFormat.NOT_SET
        }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size == 0) return
        // The output has the same byte size because the format is unchanged.
        val output = replaceOutputBuffer(size)
        val format = inputAudioFormat
        val state = state
        val replayGainDb = replayGainDb
        if (!androidPcmDspMayModifySamples(state, format.sampleRate, format.channelCount, format.encoding, replayGainDb = replayGainDb)) {
            output.put(inputBuffer).flip()
            return
        }
        val channels = format.channelCount
        val shaped = channels <= 2 && state.enabled
        if (shaped && filtersFor != state) {
            filtersFor = state
            filters = state.bands.filter { it.enabled }.mapNotNull { band ->
                FloatBiquadCoefficients.forBand(band, format.sampleRate)?.let { it to FloatBiquadState(channels) }
            }
        }
        val preamp = 10.0.pow(state.preampDb / 20.0)
        val replayGain = 10.0.pow(replayGainDb / 20.0)
        val limiting = channels <= 2 && state.limiterEnabled
        val threshold = 10.0.pow(ANDROID_LIMITER_THRESHOLD_DB / 20.0)
        val release = exp(-1.0 / (ANDROID_LIMITER_RELEASE_SECONDS * format.sampleRate))
        val frame = DoubleArray(channels)
        while (inputBuffer.hasRemaining()) {
            for (channel in 0 until channels) {
                // Samples are interleaved, so channel follows the order of bytes within each
                // frame.
                var sample = readPcmSample(inputBuffer, format.encoding)
                if (shaped) {
                    sample *= preamp
                    // The bands run in series, and each band keeps a separate history for every
                    // channel.
                    filters.forEach { (coefficients, history) -> sample = history.process(coefficients, sample, channel) }
                }
                frame[channel] = sample * replayGain
            }
            if (limiting) {
                // Instant attack down to the threshold, then recovery towards unity gain.
                limiterGain = 1.0 - (1.0 - limiterGain) * release
                val peak = frame.maxOf { abs(it) } * limiterGain
                // A frame peak of 1.2 against the 0.891 threshold multiplies the gain by about
                // 0.743 in that same frame.
                if (peak > threshold) limiterGain *= threshold / peak
                for (channel in 0 until channels) frame[channel] *= limiterGain
            }
            frame.forEach { writePcmSample(output, format.encoding, it) }
        }
        output.flip()
    }

    override fun onFlush() {
        // Clearing this forces the next buffer to rebuild its filters with empty history.
        filtersFor = null
        limiterGain = 1.0
    }
}

private fun readPcmSample(buffer: ByteBuffer, encoding: Int): Double = when (encoding) {
    AudioFormat.ENCODING_PCM_16BIT -> buffer.getShort() / 32_768.0
    AudioFormat.ENCODING_PCM_24BIT_PACKED ->
        ((buffer.get().toInt() and 0xFF) or ((buffer.get().toInt() and 0xFF) shl 8) or (buffer.get().toInt() shl 16)) / 8_388_608.0
    AudioFormat.ENCODING_PCM_32BIT -> buffer.getInt() / 2_147_483_648.0
    else -> buffer.getFloat().toDouble()
}

// Integer encodings are clamped to full scale; float keeps values beyond it.
internal fun writePcmSample(buffer: ByteBuffer, encoding: Int, sample: Double) {
    when (encoding) {
        // A sample of 1.0 gives 32768, which is clamped to 32767.
        AudioFormat.ENCODING_PCM_16BIT -> buffer.putShort((sample * 32_768.0).roundToLong().coerceIn(-32_768L, 32_767L).toInt().toShort())
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
            val value = (sample * 8_388_608.0).roundToLong().coerceIn(-8_388_608L, 8_388_607L).toInt()
            // The bytes are written low byte first, matching readPcmSample.
            buffer.put(value.toByte()).put((value shr 8).toByte()).put((value shr 16).toByte())
        }
        AudioFormat.ENCODING_PCM_32BIT -> buffer.putInt((sample * 2_147_483_648.0).roundToLong().coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        else -> buffer.putFloat(sample.toFloat())
    }
}
