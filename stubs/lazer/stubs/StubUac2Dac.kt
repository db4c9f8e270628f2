// Stands in for a small USB Audio Class 2 DAC plugged into the phone, for the system's USB
// permission dialog that asks the user about it, and for the native isochronous stream that would
// carry PCM to it. The DAC has one playback path (USB streaming input terminal -> feature unit with
// a master volume control -> headphone output terminal); it answers the class requests GET RANGE,
// GET CUR and SET CUR for that volume from its own state and keeps the PCM frames it is sent.
// Tests run with @Config(shadows = [StubUsbManagerShadow::class, StubUsbConnectionShadow::class]).
package lazer.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioOutputProvider
import dev.brivanix.lazer.AndroidUac2PcmTransport
import dev.brivanix.lazer.androidUac2PcmTransportOpener
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

private const val FEATURE_UNIT_ID = 2
private const val VOLUME_CONTROL = 0x02
private const val CUR = 0x01
private const val RANGE = 0x02

class StubUac2Dac(
    val name: String = "/dev/bus/usb/001/002",
    val minimumDb256: Int = -60 * 256,
    val maximumDb256: Int = 0,
    val resolutionDb256: Int = 128,
    var volumeDb256: Int = -20 * 256,
) {
    val received = ByteArrayOutputStream()
    // The clock's rate, set by the stream that last opened.
    var sampleRateHz = 0

    // Built on first use, so the DAC's own state works without an Android runtime.
    val device: UsbDevice by lazy {
        val playback = UsbInterface(1, 1, null, 1, 2, 0x20).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 0x05, 512, 1))) }
        val configuration = UsbConfiguration(1, null, 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, null, 1, 1, 0x20), playback))
        }
        UsbDevice.Builder(
            name, 0x20B1, 0x0008, 0xEF, 0x02, 0x01, "Lazer", "Stub DAC", "1.00",
            arrayOf(configuration), "0001", true, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }

    // Device and configuration descriptors as the device sends them.
    val descriptors: ByteArray = bytes(
        18, 1, 0x00, 0x02, 0xEF, 0x02, 0x01, 64, 0xB1, 0x20, 0x08, 0x00, 0x00, 0x01, 1, 2, 3, 1,
        9, 2, 145, 0, 2, 1, 0, 0x80, 50,
        8, 0x0B, 0, 2, 1, 0, 0x20, 0,
        9, 4, 0, 0, 0, 1, 1, 0x20, 0,
        9, 0x24, 0x01, 0x00, 0x02, 0x04, 64, 0, 0,
        8, 0x24, 0x0A, 0x10, 0x01, 0x01, 0, 0,
        17, 0x24, 0x02, 1, 0x01, 0x01, 0, 0x10, 2, 0x03, 0, 0, 0, 0, 0, 0, 0,
        18, 0x24, 0x06, FEATURE_UNIT_ID, 1, 0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        12, 0x24, 0x03, 3, 0x02, 0x03, 0, FEATURE_UNIT_ID, 0x10, 0, 0, 0,
        9, 4, 1, 0, 0, 1, 2, 0x20, 0,
        9, 4, 1, 1, 1, 1, 2, 0x20, 0,
        16, 0x24, 0x01, 1, 0, 0x01, 0x01, 0, 0, 0, 2, 0x03, 0, 0, 0, 0,
        6, 0x24, 0x02, 0x01, 4, 24,
        7, 5, 0x01, 0x05, 0x00, 0x02, 1,
        8, 0x25, 0x01, 0, 0, 0, 0, 0,
    )

    /** Plugs the DAC in, without permission for the app. */
    fun attach() {
        attached[name] = this
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false)
        androidUac2PcmTransportOpener = { _, usbDevice, config -> Transport(attached.getValue(usbDevice.deviceName), config) }
    }

    /** The user's answer in the system's dialog to the latest permission request for this DAC. */
    fun answerPermission(granted: Boolean) {
        val request = checkNotNull(permissionRequests.remove(name)) { "no permission request for $name" }
        if (granted) usbManager().grantPermission(device)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        request.send(RuntimeEnvironment.getApplication(), 0, answer)
    }

    /** Answers a class request to the feature unit's master volume; anything else stalls (-1). */
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        if (value != VOLUME_CONTROL shl 8 || index != FEATURE_UNIT_ID shl 8 || buffer == null) return -1
        val answer = when {
            requestType == 0xA1 && request == RANGE -> shorts(1, minimumDb256, maximumDb256, resolutionDb256)
            requestType == 0xA1 && request == CUR -> shorts(volumeDb256)
            requestType == 0x21 && request == CUR && length >= 2 -> {
                val asked = ((buffer[0].toInt() and 0xFF) or (buffer[1].toInt() shl 8)).coerceIn(minimumDb256, maximumDb256)
                volumeDb256 = minimumDb256 + (asked - minimumDb256) / resolutionDb256 * resolutionDb256
                return length
            }
            else -> return -1
        }
        val count = minOf(length, answer.size)
        answer.copyInto(buffer, 0, 0, count)
        return count
    }

    // Takes every frame at once; the DAC plays as fast as it is fed.
    private class Transport(dac: StubUac2Dac, config: AudioOutputProvider.OutputConfig) : AndroidUac2PcmTransport {
        override val sampleRateHz = config.sampleRate
        override val channelCount = Integer.bitCount(config.channelMask)
        override val bytesPerSample = Util.getByteDepth(config.encoding)
        override val bufferSizeInFrames = (config.bufferSize / (channelCount * bytesPerSample)).toLong()
        override val isStalled = false
        override val supportsHardwareVolume = false
        private val sink = dac.received.also { dac.sampleRateHz = config.sampleRate }
        private var played = 0L

        override fun play() = Unit
        override fun pause() = Unit
        override fun stopAfterDrain() = Unit
        override fun flush() {
            played = 0
        }
        override fun close() = Unit
        override fun playedFramesSinceFlush() = played
        override fun writeFrames(pcm: ByteBuffer, frameCount: Int): Int {
            val bytes = ByteArray(frameCount * channelCount * bytesPerSample)
            pcm.get(bytes)
            sink.write(bytes)
            played += frameCount
            return frameCount
        }
        override fun setHardwareVolume(volume: Float) = error("no hardware volume")
        override fun setListener(listener: AndroidUac2PcmTransport.Listener?) = Unit
    }

    companion object {
        internal val attached = HashMap<String, StubUac2Dac>()
        internal val permissionRequests = HashMap<String, PendingIntent>()

        private fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        private fun shorts(vararg values: Int) = ByteArray(values.size * 2) { (values[it / 2] shr (8 * (it % 2))).toByte() }
    }
}

/** The system's UsbManager, which also keeps the permission requests for the stand-in user. */
@Implements(UsbManager::class)
class StubUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        // Only records the intent, replacing any earlier one for the same device name, and shows
        // nothing; the real UsbManager shows the system permission dialog and, when the app
        // already holds permission, sends the intent at once with permission granted, whereas here
        // nothing is sent until answerPermission is called.
        StubUac2Dac.permissionRequests[device.deviceName] = intent
    }
}

/** A connection to an attached stand-in DAC: its descriptors and its control transfers. */
@Implements(UsbDeviceConnection::class)
class StubUsbConnectionShadow : ShadowUsbDeviceConnection() {
    @field:RealObject
    private lateinit var connection: UsbDeviceConnection

    /**
     * A device never passed to attach has no entry here, so getValue throws
     * NoSuchElementException, while a real connection talks to whatever device it was opened on.
     */
    private fun dac() = StubUac2Dac.attached.getValue(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName)

    @Implementation
    fun getRawDescriptors(): ByteArray = dac().descriptors

    /**
     * The timeout is ignored and the answer comes back at once, whereas the real
     * UsbDeviceConnection waits up to that many milliseconds and returns a negative value when the
     * device does not respond.
     */
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        dac().controlTransfer(requestType, request, value, index, buffer, length)
}
