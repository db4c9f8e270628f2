package dev.brivanix.lazer

/**
 * The PCM format a test tone is played in; encoding is an android.media.AudioFormat encoding.
 */
data class LazerPcmTestFormat(
    val sampleRateHz: Int,
    val channelCount: Int,
    val encoding: Int,
)
