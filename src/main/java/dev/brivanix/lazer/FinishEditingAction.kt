/*
 * Binds the controller, dismiss callback and equalizer draft state into a no-argument callback
 * that runs finishEditing.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.MutableState

internal class FinishEditingAction(
    private val controller: LazerGatewayController,
    private val onDismiss: () -> Unit,
    private val draft: MutableState<LazerEqualizerState>,
) : () -> Unit {
    override fun invoke() {
        finishEditing(controller, onDismiss, draft)
    }
}
