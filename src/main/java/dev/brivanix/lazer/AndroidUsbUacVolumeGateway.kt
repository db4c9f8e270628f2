/*
 * Connects the USB volume feature to Android's UsbManager: it looks devices up, checks and
 * requests permission, and runs a volume operation on an opened connection. A device counts as the
 * same only when its name, vendor id and product id all match, so another device that gets a name
 * again is treated as absent. Permission answers come back as broadcasts to a receiver registered
 * for each request and reach onPermissionResult. The operation runs on the IO dispatcher and
 * closes the connection it opened on every path.
 */
package dev.brivanix.lazer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val ACTION_USB_UAC_PERMISSION = "dev.brivanix.lazer.USB_UAC_PERMISSION"
private const val EXTRA_GENERATION = "dev.brivanix.lazer.extra.GENERATION"
private const val USB_SUBCLASS_AUDIO_STREAMING = 0x02

/**
 * The USB audio devices the system's UsbManager sees; a device is known by its device name. Each
 * permission request gets its own receiver, which hands the system's answer to onPermissionResult
 * and unregisters.
 */
internal class AndroidUsbUacVolumeGateway(
    private val context: Context,
    private val onPermissionResult: (AndroidUacPermissionResult) -> Unit,
) : AndroidUacVolumeGateway {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Null when no attached device has this name.
     */
    override fun findDevice(deviceId: String): AndroidUacDeviceIdentity? = usbManager.deviceList[deviceId]?.identity()

    override fun hasPermission(device: AndroidUacDeviceIdentity): Boolean =
        usbDevice(device)?.let(usbManager::hasPermission) ?: false

    override fun requestPermission(request: AndroidUacPermissionRequest) {
        // A device that is gone or has been replaced since lookup gets no request, and so no
        // answer through onPermissionResult.
        val usbDevice = usbDevice(request.device) ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first means each receiver delivers at most one answer.
                context.unregisterReceiver(this)
                // The generation comes from the broadcast's extra and is null when the extra is
                // missing, so the host's generation checks can never match such an answer.
                onPermissionResult(
                    AndroidUacPermissionResult(
                        device = request.device,
                        generation = intent.getLongExtra(EXTRA_GENERATION, 0L).takeIf { intent.hasExtra(EXTRA_GENERATION) },
                        granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false),
                    ),
                )
            }
        }
        // The generation is part of the action, so each request's PendingIntent and receiver stay
        // apart: an answer for generation 6 reaches only the receiver registered for the action
        // ending in .6, even after generation 7 was requested.
        val action = "$ACTION_USB_UAC_PERMISSION.${request.generation}"
        // Registered as not exported, and the intent below is addressed to this package.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        val intent = Intent(action).setPackage(context.packageName).putExtra(EXTRA_GENERATION, request.generation)
        // Mutable, so the system can add the device and its answer.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    /** Null when the device is gone, not permitted, can't be opened or a transfer fails. */
    override suspend fun perform(
        request: AndroidUacPermissionRequest,
        setCurrent: (() -> Int) -> Int?,
    ): AndroidUacVolumeOperationResult? = withContext(Dispatchers.IO) {
        // Permission is checked again when the operation runs, not taken from an earlier check.
        val usbDevice = usbDevice(request.device)?.takeIf(usbManager::hasPermission) ?: return@withContext null
        val connection = usbManager.openDevice(usbDevice) ?: return@withContext null
        try {
            // Missing raw descriptors count as a failure, the same as a missing device.
            val descriptors = connection.rawDescriptors ?: return@withContext null
            // A write that setCurrent declines counts as a failed transfer.
            performAndroidUacVolumeOperation(descriptors, connection::controlTransfer, request.increase) { write ->
                setCurrent(write) ?: -1
            }
        } catch (error: IOException) {
            // Short or failed transfers surface as IOException and end here as null; a write
            // declined through setCurrent ends the same way.
            null
        } finally {
            // Runs after success, after a null result and after an error alike, including the
            // early return on missing descriptors.
            connection.close()
        }
    }

    /**
     * deviceList is read afresh on each call, so a device detached since findDevice gives null
     * here.
     */
    private fun usbDevice(device: AndroidUacDeviceIdentity): UsbDevice? =
        usbManager.deviceList[device.deviceId]?.takeIf { it.identity() == device }
}

/**
 * The name plus vendor and product id: the triple usbDevice compares against.
 */
internal fun UsbDevice.identity() = AndroidUacDeviceIdentity(deviceName, vendorId, productId)

/** An audio streaming interface with an OUT endpoint: the device can play. */
internal fun UsbDevice.hasUacPlayback(): Boolean = (0 until interfaceCount).map(::getInterface).any { usbInterface ->
    usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO &&
        usbInterface.interfaceSubclass == USB_SUBCLASS_AUDIO_STREAMING &&
        (0 until usbInterface.endpointCount).any { usbInterface.getEndpoint(it).direction == UsbConstants.USB_DIR_OUT }
}

/**
 * Manufacturer and product name joined by a space when present; with neither, the device name
 * itself becomes the label.
 */
internal fun UsbDevice.uacLabel(): String =
    listOfNotNull(manufacturerName, productName).joinToString(" ").ifEmpty { deviceName }
