/*
 * Keeps the latest target snapshot in a single process-wide flow that starts empty.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object LazerUsbAudioTargetStateStore {
    private val mutableState = MutableStateFlow(LazerUsbAudioTargetSnapshot())
    val state = mutableState.asStateFlow()

    /**
     * Replaces the whole snapshot at once, and collectors of state see only the newest value.
     */
    fun publish(snapshot: LazerUsbAudioTargetSnapshot) {
        mutableState.value = snapshot
    }
}
