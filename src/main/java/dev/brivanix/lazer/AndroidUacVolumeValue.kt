package dev.brivanix.lazer

/**
 * A volume reading in 1/256 dB steps, as the device reports it; -32768 stands for silence.
 */
data class AndroidUacVolumeValue(
    val db256: Int,
)
