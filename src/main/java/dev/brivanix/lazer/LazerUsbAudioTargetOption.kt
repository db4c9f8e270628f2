package dev.brivanix.lazer

/**
 * One connected USB audio output as offered for selection; id is the system's device id.
 */
internal data class LazerUsbAudioTargetOption(
    val id: String,
    val label: String,
)
