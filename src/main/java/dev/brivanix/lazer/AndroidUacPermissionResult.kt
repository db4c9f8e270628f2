package dev.brivanix.lazer

/** Completed permission attempt. */
data class AndroidUacPermissionResult(
    val device: AndroidUacDeviceIdentity,
    val generation: Long?,
    val granted: Boolean,
)
