package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * The playback EQ as stored in settings. Bands and preamp act only while enabled, and only on mono
 * or stereo output; the limiter has its own switch.
 */
@Serializable
data class LazerEqualizerState(
    val enabled: Boolean = false,
    val preampDb: Double = 0.0,
    val limiterEnabled: Boolean = false,
    // Ten flat octave bands from 31 Hz to 16 kHz.
    val bands: List<LazerEqBand> = listOf(31.0, 62.0, 125.0, 250.0, 500.0, 1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0)
        .map { LazerEqBand(frequencyHz = it) },
)
