/*
 * Direct output state, which defaults to off, with no device, Disabled status and no detail.
 */
package dev.brivanix.lazer

internal data class LazerUsbUacDirectOutputSnapshot(
    val enabled: Boolean = false,
    val deviceId: String? = null,
    val status: LazerUsbUacDirectOutputStatus = LazerUsbUacDirectOutputStatus.Disabled,
    val detail: String? = null,
)
