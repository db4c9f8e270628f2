package dev.brivanix.lazer

/** Permission request for one device generation. */
data class AndroidUacPermissionRequest(
    val device: AndroidUacDeviceIdentity,
    val increase: Boolean?,
    val generation: Long,
)
