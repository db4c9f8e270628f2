/*
 * Keeps the latest direct output snapshot in a single process-wide flow that starts disabled.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object LazerUsbUacDirectOutputStateStore {
    private val mutableState = MutableStateFlow(LazerUsbUacDirectOutputSnapshot())
    val state = mutableState.asStateFlow()

    /**
     * Replaces the whole snapshot; an equal snapshot causes no new emission.
     */
    fun publish(snapshot: LazerUsbUacDirectOutputSnapshot) {
        mutableState.value = snapshot
    }
}
