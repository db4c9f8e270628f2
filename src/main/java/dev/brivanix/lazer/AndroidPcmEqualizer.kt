package dev.brivanix.lazer

import android.media.AudioFormat
import kotlin.math.pow

private const val ANDROID_MIN_REPLAY_GAIN_DB = -60.0
private const val ANDROID_MAX_REPLAY_GAIN_DB = 24.0
private const val ANDROID_LIMITER_THRESHOLD_DB = -1.0
private const val ANDROID_LIMITER_RELEASE_SECONDS = 0.12

fun isPcmEqualizerSupportedEncoding(encoding: Int): Boolean = encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || encoding == AudioFormat.ENCODING_PCM_32BIT
fun androidPcmDspMayModifySamples(state: LazerEqualizerState, sampleRateHz: Int, channelCount: Int, encoding: Int, offload: Boolean = false, tunneling: Boolean = false, replayGainDb: Double = 0.0): Boolean {
    if (sampleRateHz <= 0 || channelCount !in 1..8 || !isPcmEqualizerSupportedEncoding(encoding) || offload || tunneling)
        return false
    val bandsActive =
        channelCount <= 2 &&
            state.enabled &&
            state.bands.any { it.enabled && FloatBiquadCoefficients.forBand(it, sampleRateHz) != null }
    // Preamp of 0 dB gives gain exactly 1.0, so it counts as inactive.
    val preampActive = channelCount <= 2 && state.enabled && 10.0.pow(state.preampDb / 20.0) != 1.0
    // Replay gain applies at any channel count up to 8, while limiter, bands and preamp need mono
    // or stereo.
    return replayGainDb.isFinite() && replayGainDb != 0.0 ||
        (channelCount <= 2 && state.limiterEnabled) ||
        bandsActive ||
        preampActive
}
/**
 * Non-finite values or values outside -60..24 dB become 0.0, meaning no gain, rather than being
 * clamped to the nearest limit.
 */
internal fun normalizeAndroidReplayGainDb(value: Double): Double = value.takeIf { it.isFinite() && it in ANDROID_MIN_REPLAY_GAIN_DB..ANDROID_MAX_REPLAY_GAIN_DB } ?: 0.0
