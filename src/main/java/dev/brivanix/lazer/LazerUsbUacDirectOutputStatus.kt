/*
 * The five states that a direct output snapshot's status field can hold.
 */
package dev.brivanix.lazer

internal enum class LazerUsbUacDirectOutputStatus {
    Disabled,
    AwaitingPermission,
    Enabled,
    PermissionDenied,
    Failed,
}
