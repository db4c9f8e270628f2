/*
 * Adapts a stream of playback snapshots into triples of a key (track id, playing flag), the
 * preparing flag and the snapshot itself, emitting one triple per snapshot in source order.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackMappingFlow(
    private val source: Flow<LazerPlaybackSnapshot>,
) : Flow<Triple<LazerListenTogetherPlaybackKey, Boolean, LazerPlaybackSnapshot>> {
    override suspend fun collect(
        collector: FlowCollector<Triple<LazerListenTogetherPlaybackKey, Boolean, LazerPlaybackSnapshot>>,
    ) {
        source.collect(object : FlowCollector<LazerPlaybackSnapshot> {
            override suspend fun emit(value: LazerPlaybackSnapshot) {
                // A missing track gives a null trackId.
                val key = LazerListenTogetherPlaybackKey(value.track?.id, value.isPlaying)
                collector.emit(Triple(key, value.isPreparing, value))
            }
        })
    }
}
