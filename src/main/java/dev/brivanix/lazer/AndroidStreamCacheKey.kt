/*
 * Identifies a cached stream by track id and audio quality together.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.AudioQuality

internal data class AndroidStreamCacheKey(
    val trackId: Long,
    val quality: AudioQuality,
)
