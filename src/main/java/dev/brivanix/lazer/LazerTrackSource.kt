/*
 * Marks where a track plays from; each case is serializable, which LazerTrack's @Serializable
 * source field requires.
 */
package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * Where a track plays from: the music service by song id, or a local file by its URI.
 */
@Serializable
sealed interface LazerTrackSource {
    @Serializable
    data object GatewaySong : LazerTrackSource

    @Serializable
    data class LocalFile(val uri: String) : LazerTrackSource
}
