package dev.brivanix.lazer

/** One volume subrange advertised by the device, all values in 1/256 dB. */
data class AndroidUacVolumeRange(
    val minimumDb256: Int,
    val maximumDb256: Int,
    val resolutionDb256: Int,
)
