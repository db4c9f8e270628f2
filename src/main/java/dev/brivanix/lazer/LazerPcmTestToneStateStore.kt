/*
 * Shares the latest test-tone snapshot process-wide as a read-only StateFlow that starts idle and
 * is replaced whole by publish.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object LazerPcmTestToneStateStore {
    private val mutableState = MutableStateFlow(LazerPcmTestToneSnapshot())
    val state = mutableState.asStateFlow()

    fun publish(snapshot: LazerPcmTestToneSnapshot) {
        // StateFlow conflates by equality, so publishing an identical snapshot emits nothing.
        mutableState.value = snapshot
    }
}
