package dev.brivanix.lazer

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The screen host of the Android app, bound to the activity that shows the screens.
 */
internal class AndroidScreenHost(val activity: ComponentActivity) : LazerScreenHost() {
    override val usbUacDeviceEnumerator: () -> List<LazerUsbUacDeviceOption> = UsbUacDeviceEnumerator(this)
    override val usbUacDirectOutputPermissionRequester: (AndroidUsbUacDirectOutputRequest) -> Unit =
        UsbUacDirectOutputPermissionRequester(this)
    override val usbUacDirectOutputPublisher: (LazerUsbUacDirectOutputSnapshot) -> Unit = UsbUacDirectOutputPublisher(this)
    override val usbUacVolumePublisher: (LazerUsbUacVolumeSnapshot) -> Unit = UsbUacVolumePublisher(this)

    // USB permission goes through the system's dialog; each answer finds its request by generation.
    private val usbUacVolumeGateway: AndroidUacVolumeGateway =
        AndroidUsbUacVolumeGateway(activity) { result -> onUsbUacPermissionResult(result) }
    private val usbUacVolumeState = MutableStateFlow(LazerUsbUacVolumeSnapshot())
    override val usbUacVolume: StateFlow<LazerUsbUacVolumeSnapshot> = usbUacVolumeState.asStateFlow()
    // Only the latest volume request may write to the device or publish what it read.
    @Volatile private var usbUacVolumeGeneration = 0L
    private var pendingUsbUacDirectOutput: AndroidUsbUacDirectOutputRequest? = null
    private var pendingUsbUacVolume: AndroidUacPermissionRequest? = null

    override fun setUsbUacDirectOutput(deviceId: String?) {
        pendingUsbUacDirectOutput = null
        super.setUsbUacDirectOutput(deviceId)
    }

    // Works on the selected target, after the system's permission when the device lacks it.
    override fun changeUsbUacVolume(targetId: String, increase: Boolean?, generation: Long) {
        val device = usbUacVolumeGateway.findDevice(targetId)
        if (device == null) {
            publishUsbUacVolume(LazerUsbUacVolumeSnapshot())
            return
        }
        val request = AndroidUacPermissionRequest(device, increase, generation)
        usbUacVolumeGeneration = request.generation
        if (usbUacVolumeGateway.hasPermission(device)) {
            performUsbUacVolume(request)
        } else {
            pendingUsbUacVolume = request
            usbUacVolumeGateway.requestPermission(request)
        }
    }

    private fun performUsbUacVolume(request: AndroidUacPermissionRequest) {
        activity.lifecycleScope.launch {
            val result = usbUacVolumeGateway.perform(request) { write ->
                if (request.generation == usbUacVolumeGeneration) write() else null
            }
            if (request.generation != usbUacVolumeGeneration) return@launch
            val deviceId = request.device.deviceId
            publishUsbUacVolume(
                when (result) {
                    is AndroidUacVolumeOperationResult.Ready -> LazerUsbUacVolumeSnapshot(
                        deviceId = deviceId,
                        volumeDb256 = result.volume.db256,
                        ranges = result.ranges.map {
                            LazerUsbUacVolumeRange(it.minimumDb256, it.maximumDb256, it.resolutionDb256)
                        },
                    )

                    AndroidUacVolumeOperationResult.Unsupported ->
                        LazerUsbUacVolumeSnapshot(deviceId, detail = "settings.hifi.usb_uac.volume_unsupported")

                    null -> LazerUsbUacVolumeSnapshot(deviceId, detail = "settings.hifi.usb_uac.volume_failed")
                },
            )
        }
    }

    private fun onUsbUacPermissionResult(result: AndroidUacPermissionResult) {
        val directOutput = pendingUsbUacDirectOutput
        if (directOutput != null && directOutput.requestId == result.generation) {
            pendingUsbUacDirectOutput = null
            publishUsbUacDirectOutput(
                LazerUsbUacDirectOutputSnapshot(
                    enabled = result.granted,
                    deviceId = directOutput.deviceId,
                    status = if (result.granted) {
                        LazerUsbUacDirectOutputStatus.Enabled
                    } else {
                        LazerUsbUacDirectOutputStatus.PermissionDenied
                    },
                ),
            )
        }
        val volume = pendingUsbUacVolume
        if (volume != null && volume.generation == result.generation) {
            pendingUsbUacVolume = null
            if (result.granted) {
                performUsbUacVolume(volume)
            } else {
                publishUsbUacVolume(
                    LazerUsbUacVolumeSnapshot(volume.device.deviceId, detail = "settings.hifi.usb_uac.permission_denied"),
                )
            }
        }
    }

    // The system folder picker; the picked tree is added to the library, which keeps read access.
    private val localAudioLibraryRootPicker =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
            if (treeUri != null) scanLocalAudioLibrary { addRoot(treeUri.toString()) }
        }

    // The system file picker for single files; the result goes to the callback of the latest pick.
    private var localAudioFilesCallback: ((LazerLocalAudioPickerResult) -> Unit)? = null
    private val localAudioFilesPicker =
        activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            receivePickedLocalAudioFiles(uris, localAudioFilesCallback)
        }

    override fun pickLocalAudioLibraryRoot() {
        localAudioLibraryRootPicker.launch(null)
    }

    override fun rescanLocalAudioLibrary() {
        scanLocalAudioLibrary { rescan() }
    }

    override fun pickLocalAudioFiles(onResult: (LazerLocalAudioPickerResult) -> Unit) {
        localAudioFilesCallback = onResult
        localAudioFilesPicker.launch(arrayOf("audio/*"))
    }

    // Scans run off the main thread; the library publishes its state when done.
    private fun scanLocalAudioLibrary(scan: AndroidLocalAudioLibraryRepository.() -> Unit) {
        activity.lifecycleScope.launch(Dispatchers.IO) { AndroidLocalAudioLibraryRegistry.get(activity).scan() }
    }

    /** The attached devices that can play, in label order; the id is the system's device name. */
    fun enumerateUsbUacDevices(): List<LazerUsbUacDeviceOption> =
        (activity.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
            .filter { it.hasUacPlayback() }
            .map { LazerUsbUacDeviceOption(it.deviceName, it.uacLabel(), it.vendorId, it.productId) }
            .sortedByDeviceLabel()

    /** Enables direct output at once when the device is permitted, else after the system's dialog. */
    fun requestUsbUacDirectOutputPermission(request: AndroidUsbUacDirectOutputRequest) {
        val device = AndroidUacDeviceIdentity(request.deviceId, request.vendorId, request.productId)
        val enabled = LazerUsbUacDirectOutputSnapshot(true, request.deviceId, LazerUsbUacDirectOutputStatus.Enabled)
        if (usbUacVolumeGateway.hasPermission(device)) {
            publishUsbUacDirectOutput(enabled)
            return
        }
        pendingUsbUacDirectOutput = request
        publishUsbUacDirectOutput(enabled.copy(status = LazerUsbUacDirectOutputStatus.AwaitingPermission))
        usbUacVolumeGateway.requestPermission(AndroidUacPermissionRequest(device, increase = null, generation = request.requestId))
    }

    /** The player reads the direct output from the store when it next builds its output. */
    fun publishUsbUacDirectOutput(snapshot: LazerUsbUacDirectOutputSnapshot) {
        LazerUsbUacDirectOutputStateStore.publish(snapshot)
        refreshUsbUacDevices()
    }

    fun publishUsbUacVolume(snapshot: LazerUsbUacVolumeSnapshot) {
        usbUacVolumeState.value = snapshot
    }
}
