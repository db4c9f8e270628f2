/*
 * Holds replay gain and peak values for track and album, each null by default so any can be
 * absent.
 */
package dev.brivanix.lazer

import kotlinx.serialization.Serializable

@Serializable
data class LazerReplayGainTags(
    val trackGainDb: Double? = null,
    val trackPeak: Double? = null,
    val albumGainDb: Double? = null,
    val albumPeak: Double? = null,
)
