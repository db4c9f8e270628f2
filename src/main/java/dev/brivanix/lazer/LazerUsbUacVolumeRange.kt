/*
 * Minimum, maximum and step of a volume range, each held as an integer.
 */
package dev.brivanix.lazer

data class LazerUsbUacVolumeRange(
    val minimumDb256: Int,
    val maximumDb256: Int,
    val resolutionDb256: Int,
)
