@file:JvmName("LazerAudioLevelsKt")

package dev.brivanix.lazer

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
