/*
 * Reacts to each non-preparing playback state by recording it on the controller as the last stable
 * key and, when listenTogether is set and a track is present, reporting PLAY, PAUSE or GOTO
 * through reportPlaybackCommand.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ListenTogetherPlaybackCollector(
    private val controller: LazerGatewayController,
    private val scope: CoroutineScope,
) : FlowCollector<Triple<LazerListenTogetherPlaybackKey, Boolean, LazerPlaybackSnapshot>> {
    override suspend fun emit(value: Triple<LazerListenTogetherPlaybackKey, Boolean, LazerPlaybackSnapshot>) {
        val (key, preparing, playback) = value
        // Transient states while a track is preparing are not reported.
        if (preparing) return
        // Read before overwriting so the comparison below sees the prior stable key; the key is
        // updated even when nothing is reported.
        val previous = controller.lastStablePlayback
        controller.lastStablePlayback = key
        // A key equal to the pending one clears it and is skipped, so that state is swallowed
        // once.
        if (controller.pendingRemotePlayback == key) {
            controller.pendingRemotePlayback = null
            return
        }
        if (controller.listenTogether == null || key.trackId == null) return
        // Same track: only a play/pause toggle is reported; otherwise the new track is announced.
        if (previous != null && previous.trackId == key.trackId) {
            if (previous.isPlaying != key.isPlaying) {
                val state = if (key.isPlaying) "PLAY" else "PAUSE"
                runCatching {
                    controller.reportPlaybackCommand(state, playback)
                }
            }
        } else {
            runCatching {
                controller.reportPlaybackCommand("GOTO", playback, true)
            }
        }
    }
}
