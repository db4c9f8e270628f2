/*
 * Declares device lookup by id, permission checks and requests, and a suspending volume operation
 * driven by a permission request.
 */
package dev.brivanix.lazer

interface AndroidUacVolumeGateway {
    /**
     * Returns null when no device matches the id.
     */
    fun findDevice(deviceId: String): AndroidUacDeviceIdentity?

    fun hasPermission(device: AndroidUacDeviceIdentity): Boolean

    fun requestPermission(request: AndroidUacPermissionRequest)

    suspend fun perform(
        request: AndroidUacPermissionRequest,
        setCurrent: (() -> Int) -> Int?,
    ): AndroidUacVolumeOperationResult?
}
