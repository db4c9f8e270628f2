/*
 * Base for a screen host whose subclass supplies the USB device list, the permission and
 * publishing callbacks, and the actual volume call. refreshUsbUacDevices reads the direct-output
 * store to choose a selection and publishes it to the target store. Volume reads and steps then
 * take their device from that target store, so a refresh must come first for any device to be
 * found. Direct-output and volume requests share one generation counter.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.StateFlow

/**
 * What the screens ask of the platform around them: the USB audio devices and volume, and the
 * local audio library's folder and single audio files.
 *
 * The platform hands in its USB members as function values (UsbUacDeviceEnumerator and the
 * others); the rules for selecting a device, asking for direct output and reading the volume of
 * the selection are kept here.
 */
internal abstract class LazerScreenHost {
    /**
     * Queried afresh on each refresh and on each direct-output request.
     */
    protected abstract val usbUacDeviceEnumerator: () -> List<LazerUsbUacDeviceOption>
    protected abstract val usbUacDirectOutputPermissionRequester: (AndroidUsbUacDirectOutputRequest) -> Unit
    protected abstract val usbUacDirectOutputPublisher: (LazerUsbUacDirectOutputSnapshot) -> Unit
    protected abstract val usbUacVolumePublisher: (LazerUsbUacVolumeSnapshot) -> Unit

    // One counter for direct output and volume requests, so a permission answer finds its request.
    private var usbUacGeneration = 0L

    /**
     * Pre-increments, so the first number handed out is 1 and each request gets a larger one than
     * the last.
     */
    protected fun nextUsbUacGeneration(): Long = ++usbUacGeneration

    /**
     * Publishes the connected devices as targets. The direct output's device is the selection;
     * without one a lone device is selected, and several leave the selection ambiguous.
     */
    fun refreshUsbUacDevices() {
        val devices = usbUacDeviceEnumerator()
        // Example: with devices A and B and direct output on B, B is selected; A alone selects A;
        // A and B with no direct output select nothing and mark it ambiguous; no devices selects
        // nothing and is not ambiguous.
        val selected = devices.firstOrNull { it.id == LazerUsbUacDirectOutputStateStore.state.value.deviceId }
            ?: devices.singleOrNull()
        LazerUsbAudioTargetStateStore.publish(
            LazerUsbAudioTargetSnapshot(
                connectedTargets = devices.map { LazerUsbAudioTargetOption(it.id, it.label) }.sortedByTargetLabel(),
                selectedTargetId = selected?.id,
                selectedTargetLabel = selected?.label,
                selectedTargetAmbiguous = selected == null && devices.size > 1,
            ),
        )
    }

    fun readUsbUacVolume() {
        // A null increase means read without stepping.
        changeUsbUacVolume(increase = null)
    }

    /** Moves the selected device's volume one step up or down and publishes what it then reads. */
    fun stepUsbUacVolume(increase: Boolean) {
        changeUsbUacVolume(increase)
    }

    private fun changeUsbUacVolume(increase: Boolean?) {
        val targetId = LazerUsbAudioTargetStateStore.state.value.selectedTargetId
        // With no selected target, an empty volume snapshot is published, and both the subclass
        // call and the generation are skipped.
        if (targetId == null) {
            usbUacVolumePublisher(LazerUsbUacVolumeSnapshot())
            return
        }
        changeUsbUacVolume(targetId, increase, nextUsbUacGeneration())
    }

    /** Reads the target's volume, stepping it first unless increase is null, and publishes it. */
    protected abstract fun changeUsbUacVolume(targetId: String, increase: Boolean?, generation: Long)

    /** Asks to play straight to the device with this id; null turns direct output off. */
    open fun setUsbUacDirectOutput(deviceId: String?) {
        val device = usbUacDeviceEnumerator().firstOrNull { it.id == deviceId }
        // A null or unknown id, or a device no longer listed, publishes an empty direct-output
        // snapshot without asking for permission.
        if (device == null) {
            usbUacDirectOutputPublisher(LazerUsbUacDirectOutputSnapshot())
            return
        }
        usbUacDirectOutputPermissionRequester(
            AndroidUsbUacDirectOutputRequest(nextUsbUacGeneration(), device.id, device.vendorId, device.productId),
        )
    }

    /** The selected device's volume as last read, published by readUsbUacVolume and stepUsbUacVolume. */
    abstract val usbUacVolume: StateFlow<LazerUsbUacVolumeSnapshot>

    abstract fun pickLocalAudioLibraryRoot()

    abstract fun rescanLocalAudioLibrary()

    /** Lets the user pick audio files; the files read and the counts of those left out go to onResult. */
    abstract fun pickLocalAudioFiles(onResult: (LazerLocalAudioPickerResult) -> Unit)
}
