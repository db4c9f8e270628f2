/*
 * Holds the single process-wide playback snapshot as a StateFlow that starts empty. Callers either
 * replace it whole or derive the next value from the current one.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object LazerPlaybackStateStore {
    private val mutableSnapshot = MutableStateFlow(LazerPlaybackSnapshot())
    val snapshot = mutableSnapshot.asStateFlow()

    fun update(snapshot: LazerPlaybackSnapshot) {
        // StateFlow conflates by equality, so an identical snapshot emits nothing.
        mutableSnapshot.value = snapshot
    }

    /**
     * Applies [transform] atomically, so it may run more than once under contention.
     */
    fun update(transform: (LazerPlaybackSnapshot) -> LazerPlaybackSnapshot) {
        mutableSnapshot.update(transform)
    }
}
