/*
 * Bundles a request id with a device's id, vendor and product numbers.
 */
package dev.brivanix.lazer

public data class AndroidUsbUacDirectOutputRequest(
    val requestId: Long,
    val deviceId: String,
    val vendorId: Int,
    val productId: Int,
)
