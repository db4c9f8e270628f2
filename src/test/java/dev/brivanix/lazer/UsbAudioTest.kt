/*
 * Exercises the USB audio side of AndroidScreenHost on a Robolectric activity with the USB manager
 * and connection shadows installed, so StubUac2Dac devices can be attached, listed, asked for
 * permission and played to. Results are read from the two state stores, which are reached without
 * an instance, so their state outlives a single test. @Before therefore publishes an empty direct
 * output snapshot, attaches one DAC and refreshes the host's list before each test.
 */
package dev.brivanix.lazer

import android.content.Context
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import lazer.stubs.StubUac2Dac
import lazer.stubs.StubUsbConnectionShadow
import lazer.stubs.StubUsbManagerShadow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubUsbManagerShadow::class, StubUsbConnectionShadow::class])
class UsbAudioTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
    private val host = AndroidScreenHost(activity)
    private val dac = StubUac2Dac()
    private fun directOutput() = LazerUsbUacDirectOutputStateStore.state.value
    private fun targets() = LazerUsbAudioTargetStateStore.state.value

    @Before
    fun plugIn() {
        LazerUsbUacDirectOutputStateStore.publish(LazerUsbUacDirectOutputSnapshot())
        dac.attach()
        host.refreshUsbUacDevices()
    }

    /**
     * Grants the device's permission in the shadow up front, so no request waits for an answer.
     */
    private fun permit() = shadowOf(activity.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(dac.device, true)

    @Test
    fun listsDevicesAndSelectsTheLoneOne() {
        assertEquals(listOf(LazerUsbAudioTargetOption(dac.name, "Lazer Stub DAC")), targets().connectedTargets)
        assertEquals(dac.name to false, targets().selectedTargetId to targets().selectedTargetAmbiguous)
        // A second DAC makes the choice ambiguous: nothing is selected and both are listed.
        StubUac2Dac(name = "/dev/bus/usb/001/009").attach()
        host.refreshUsbUacDevices()
        assertEquals(listOf(null, true, 2), listOf(targets().selectedTargetId, targets().selectedTargetAmbiguous, targets().connectedTargets.size))
    }

    @Test
    fun directOutputAsksPermissionRefusedThenGranted() {
        host.setUsbUacDirectOutput(dac.name)
        assertEquals(LazerUsbUacDirectOutputStatus.AwaitingPermission, directOutput().status)
        // A refusal leaves direct output off with PermissionDenied; asking again and granting
        // turns it on, and null resets the snapshot to its defaults.
        dac.answerPermission(false)
        idle()
        assertEquals(LazerUsbUacDirectOutputSnapshot(false, dac.name, LazerUsbUacDirectOutputStatus.PermissionDenied), directOutput())
        host.setUsbUacDirectOutput(dac.name)
        dac.answerPermission(true)
        idle()
        assertEquals(LazerUsbUacDirectOutputSnapshot(true, dac.name, LazerUsbUacDirectOutputStatus.Enabled), directOutput())
        host.setUsbUacDirectOutput(null)
        assertEquals(LazerUsbUacDirectOutputSnapshot(), directOutput())
    }

    @Test
    fun playsThroughDirectOutput() {
        permit()
        host.setUsbUacDirectOutput(dac.name)
        // One second of 16-bit stereo at 44.1 kHz, as a WAV file the player reads.
        val pcm = ByteBuffer.allocate(44_100 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // 44,100 frames of two 2-byte samples make 176,400 bytes; the samples form a sawtooth from
        // 0 to 9,950 in steps of 50.
        repeat(44_100 * 2) { pcm.putShort((it % 200 * 50).toShort()) }
        // The 44-byte header: the RIFF size is 36 plus the data, then a 16-byte fmt chunk for PCM
        // (format 1) with 2 channels, 44,100 Hz, 176,400 bytes per second, 4-byte frames and 16
        // bits, then the data chunk's length.
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm.capacity())
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4)
            .putShort(16).put("data".toByteArray()).putInt(pcm.capacity())
        val file = File(activity.filesDir, "usb.wav").apply { writeBytes(wav.array() + pcm.array()) }
        val controller = startController()
        try {
            controller.playLocalAudioFiles(listOf(LazerPickedAudioFile(Uri.fromFile(file).toString(), "usb", "Local", "", 1_000)))
            // Polls every 10 ms until the DAC has taken every PCM byte, then checks it was set to
            // the file's rate.
            await(stepMillis = 10) { dac.received.size() >= pcm.capacity() }
            assertEquals(44_100, dac.sampleRateHz)
        } finally {
            // Stops the session and closes the controller even when the wait fails, so no playback
            // outlives the test.
            controller.player.stopAndClearSession()
            controller.close()
        }
    }

    @Test
    fun readsVolumeAfterPermissionAndStepsWithinRange() {
        // No permit() here: the read waits for the permission answer before it reads the volume.
        host.readUsbUacVolume()
        dac.answerPermission(true)
        await { host.usbUacVolume.value.volumeDb256 != null }
        assertEquals(
            LazerUsbUacVolumeSnapshot(dac.name, -20 * 256, listOf(LazerUsbUacVolumeRange(-60 * 256, 0, 128))),
            host.usbUacVolume.value,
        )
        fun step(increase: Boolean): Int? {
            // Empties the snapshot first, so the wait below sees this step's value rather than the
            // one already shown; each result must also match the device.
            host.publishUsbUacVolume(LazerUsbUacVolumeSnapshot())
            host.stepUsbUacVolume(increase)
            await { host.usbUacVolume.value.volumeDb256 != null }
            return host.usbUacVolume.value.volumeDb256.also { assertEquals(dac.volumeDb256, it) }
        }
        assertEquals(listOf(-19 * 256, -20 * 256), listOf(step(true), step(false)))
        // Half a dB below the top: up clamps to 0, and a further up still reports 0 while the
        // device stays there.
        dac.volumeDb256 = -128
        assertEquals(listOf(0, 0), listOf(step(true), step(true)))
    }
}
