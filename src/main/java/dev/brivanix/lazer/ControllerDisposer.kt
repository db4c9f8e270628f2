package dev.brivanix.lazer

import androidx.compose.runtime.DisposableEffectResult

private class ControllerDisposer(private val controller: LazerGatewayController) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change, closing the controller.
     */
    override fun dispose() {
        controller.close()
    }
}
