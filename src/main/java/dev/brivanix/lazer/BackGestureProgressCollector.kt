/*
 * Forwards each back event's progress and swipe edge to a callback as collection proceeds.
 */
package dev.brivanix.lazer

import androidx.activity.BackEventCompat

import kotlinx.coroutines.flow.FlowCollector

internal class BackGestureProgressCollector(
    private val onProgress: (Float, LazerSwipeEdge) -> Unit,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        onProgress(
            value.progress,
            if (value.swipeEdge == BackEventCompat.EDGE_RIGHT) {
                LazerSwipeEdge.Right
            } else {
                LazerSwipeEdge.Left
            },
        )
    }
}
