/*
 * Turns each scanned string into a call to handleScanned, passed along with the controller and the
 * shared root-message and pending QR authorization URL states.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.MutableState

internal class HandleScannedAction(
    private val controller: LazerGatewayController,
    private val rootMessage: MutableState<String>,
    private val pendingQrAuthorizationUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        handleScanned(controller, rootMessage, pendingQrAuthorizationUrl, value)
    }
}
