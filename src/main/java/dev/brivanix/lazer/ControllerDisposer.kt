/*
 * Compose effect result that closes the controller when its DisposableEffect is disposed.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerDisposer(private val controller: LazerGatewayController) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
