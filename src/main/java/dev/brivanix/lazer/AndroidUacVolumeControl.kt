package dev.brivanix.lazer

/** Discovered USB Audio Class feature unit. */
data class AndroidUacVolumeControl(
    val version: AndroidUacVersion,
    val controlInterfaceNumber: Int,
    val unitId: Int,
    val channelNumber: Int = 0,
    val hasMasterMuteControl: Boolean = false,
)
