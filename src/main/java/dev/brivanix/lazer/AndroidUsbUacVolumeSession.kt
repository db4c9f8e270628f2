package dev.brivanix.lazer

/**
 * Passing null for increase only reads the volume and ranges and never writes to the device.
 * Unsupported is returned when the descriptors hold no playback volume control.
 */
internal fun performAndroidUacVolumeOperation(
    descriptors: ByteArray,
    transfer: AndroidUsbControlTransfer,
    increase: Boolean?,
    setCurrent: ((() -> Int) -> Int)? = null,
): AndroidUacVolumeOperationResult {
    val control = findAndroidUacPlaybackVolumeControl(descriptors)
        ?: return AndroidUacVolumeOperationResult.Unsupported

    val hardwareVolume = AndroidUacHardwareVolume(control, transfer, setCurrent)

    //read the advertised ranges before the current value so a step can be
    //computed against the device's own min/max and resolution
    val ranges = hardwareVolume.readVolumeRanges()
    val current = hardwareVolume.readCurrentVolume()

    // A null direction is a plain query, so the current reading is returned unchanged.
    val requestedAction = increase ?: return AndroidUacVolumeOperationResult.Ready(
        volume = current,
        ranges = ranges,
    )

    // When no next value comes back, nothing is written and the current reading is reported as is.
    val next = nextAndroidUacVolumeValue(
        current = current,
        ranges = ranges,
        direction = if (requestedAction) {
            AndroidUacVolumeDirection.Up
        } else {
            AndroidUacVolumeDirection.Down
        },
    ) ?: return AndroidUacVolumeOperationResult.Ready(
        volume = current,
        ranges = ranges,
    )

    //report the value read back from the hardware after the write, rather
    //than the value computed client-side from the range list
    val verifiedVolume = hardwareVolume.setAndReadBackDb256(next, ranges)

    return AndroidUacVolumeOperationResult.Ready(
        volume = verifiedVolume,
        ranges = ranges,
    )
}
