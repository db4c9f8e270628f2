package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * One band of the playback EQ.
 */
@Serializable
data class LazerEqBand(
    val frequencyHz: Double,
    val gainDb: Double = 0.0,
    val q: Double = 1.0,
    val kind: LazerEqBandKind = LazerEqBandKind.Peak,
    val enabled: Boolean = true,
)
