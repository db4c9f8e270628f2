package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.hypot
import kotlin.math.pow

object LazerAudioLevels {
  /**
   * Null means no levels are available; clear() returns to it.
   */
  private val mutableLevels = MutableStateFlow<List<Float>?>(null)
  val levels = mutableLevels.asStateFlow()

  fun publish(values: List<Float>) {
    mutableLevels.value = values
  }

  fun clear() {
    mutableLevels.value = null
  }
}

internal const val AUDIO_LEVEL_BAND_COUNT = 4
internal const val AUDIO_LEVEL_CAPTURE_SIZE = 1_024
/**
 * 25,000 millihertz is 25 captures per second, one every 40 ms.
 */
internal const val AUDIO_LEVEL_CAPTURE_RATE_MILLIHERTZ = 25_000

private const val BandLowHz = 60f
private const val BandHighHz = 12_000f
private const val BandFloor = 0.35f
private const val LoudnessGain = 2.5f
// Levels rise faster than they fall back.
private const val AttackRate = 0.55f
private const val ReleaseRate = 0.18f

/**
 * Turns one FFT capture (the Visualizer's layout: DC and Nyquist first, then real and imaginary
 * pairs) into AUDIO_LEVEL_BAND_COUNT levels from 0 to 1, eased from [previous]. Bands are spaced
 * evenly in pitch from BandLowHz to BandHighHz, each as loud as its strongest bin; a band that
 * sounds at all shows at least BandFloor.
 */
internal fun audioLevelsFromFft(previous: List<Float>?, fft: ByteArray, samplingRateMilliHz: Int): List<Float> {
    val binHz = samplingRateMilliHz / 1_000f / fft.size
    return List(AUDIO_LEVEL_BAND_COUNT) { band ->
        val lowHz = BandLowHz * (BandHighHz / BandLowHz).pow(band / AUDIO_LEVEL_BAND_COUNT.toFloat())
        val highHz = BandLowHz * (BandHighHz / BandLowHz).pow((band + 1) / AUDIO_LEVEL_BAND_COUNT.toFloat())
        val bins = (1 until fft.size / 2).filter { it * binHz >= lowHz && it * binHz < highHz }
        val magnitude = bins.maxOfOrNull { hypot(fft[2 * it].toFloat(), fft[2 * it + 1].toFloat()) } ?: 0f
        val raw = (magnitude / 128f * LoudnessGain).coerceIn(0f, 1f)
        val target = if (raw > 0f) BandFloor + (1f - BandFloor) * raw else 0f
        val last = previous?.getOrNull(band) ?: 0f
        last + (target - last) * if (target > last) AttackRate else ReleaseRate
    }
}
