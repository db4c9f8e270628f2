package dev.brivanix.lazer

/**
 * Defaults mean no device and no reading. A device without a playback volume control keeps its
 * deviceId with no volume and no ranges.
 */
data class LazerUsbUacVolumeSnapshot(
    val deviceId: String? = null,
    val volumeDb256: Int? = null,
    val ranges: List<LazerUsbUacVolumeRange> = emptyList(),
    val detail: String? = null,
)
