/*
 * Collects back-gesture progress and calls onConfirmed only if the flow completes without
 * throwing.
 */
package dev.brivanix.lazer

import androidx.activity.BackEventCompat

import kotlinx.coroutines.flow.Flow

internal suspend fun collectBackGesture(
    flow: Flow<BackEventCompat>,
    onConfirmed: () -> Unit,
    onProgress: (Float, LazerSwipeEdge) -> Unit,
) {
    try {
        flow.collect(BackGestureProgressCollector(onProgress))
        onConfirmed()
    } finally {
        // Always resets progress to zero afterwards.
        onProgress(0f, LazerSwipeEdge.Left)
    }
}
