/*
 * One selectable device, pairing its id and label with vendor and product numbers.
 */
package dev.brivanix.lazer

internal data class LazerUsbUacDeviceOption(
    val id: String,
    val label: String,
    val vendorId: Int,
    val productId: Int,
)
