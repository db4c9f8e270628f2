/*
 * Immutable record of the connected USB audio targets and the selected one; the defaults mean no
 * targets and no selection.
 */
package dev.brivanix.lazer

internal data class LazerUsbAudioTargetSnapshot(
    val connectedTargets: List<LazerUsbAudioTargetOption> = emptyList(),
    val selectedTargetId: String? = null,
    val selectedTargetLabel: String? = null,
    val selectedTargetAmbiguous: Boolean = false,
)
