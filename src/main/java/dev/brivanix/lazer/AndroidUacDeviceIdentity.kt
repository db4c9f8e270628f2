package dev.brivanix.lazer

/**
 * One attached USB device. vendorId and productId tell a different device apart when the system
 * hands out the same deviceId again.
 */
data class AndroidUacDeviceIdentity(
    val deviceId: String,
    val vendorId: Int,
    val productId: Int,
)
