package dev.brivanix.lazer

import kotlinx.coroutines.flow.FlowCollector

private class MappedSnapshotCollector<T>(
    private val downstream: FlowCollector<LazerPlaybackSnapshot?>,
) : FlowCollector<T> {
    /**
     * The unchecked cast throws ClassCastException if a non-snapshot value arrives here.
     */
    override suspend fun emit(value: T) {
        // Clears the frequently changing progress fields so downstream only sees structural changes.
        downstream.emit((value as LazerPlaybackSnapshot).copy(positionMillis = 0L, progress = 0f))
    }
}
