/*
 * Checks the pure USB audio rules without Android: the descriptor parser that finds a playback
 * volume control, the step rule that picks the next volume on the device's ranges, and the
 * operation that reads, steps and writes through a control transfer. Volumes are in 1/256 dB, so
 * -20 * 256 is -20 dB. Descriptors are built byte by byte with the small helpers and joined into
 * one array for the parser.
 */
package dev.brivanix.lazer

import java.io.IOException
import lazer.stubs.StubUac2Dac
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UsbAudioRulesTest {
    /**
     * Each int becomes one byte by truncation, so values above 127 wrap to negatives.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun ac(protocol: Int) = b(9, 4, 0, 0, 0, 1, 1, protocol, 0)
    /**
     * it2 and ot write the 16-bit type low byte first, then high, so 0x0302 becomes 2 then 3.
     */
    private fun it2(type: Int) = b(17, 0x24, 2, 1, type and 0xFF, type shr 8, 0, 0x10, 2, 3, 0, 0, 0, 0, 0, 0, 0)
    private fun fu2(source: Int, master: Int, first: Int) = b(18, 0x24, 6, 2, source, master, 0, 0, 0, first, 0, 0, 0, 0, 0, 0, 0, 0)
    private fun ot(type: Int) = b(12, 0x24, 3, 3, type and 0xFF, type shr 8, 0, 2, 0x10, 0, 0, 0)
    /**
     * Joins the parts in order into one block and runs the parser on it.
     */
    private fun find(vararg parts: ByteArray) = findAndroidUacPlaybackVolumeControl(parts.reduce(ByteArray::plus))
    private val range = AndroidUacVolumeRange(-60 * 256, 0, 128)
    /**
     * Turns the flag into a direction; the ranges default to -60 dB up to 0 in steps of 128, half
     * a dB.
     */
    private fun next(now: Int, up: Boolean, vararg ranges: AndroidUacVolumeRange = arrayOf(range)) = nextAndroidUacVolumeValue(
        AndroidUacVolumeValue(now), ranges.toList(), if (up) AndroidUacVolumeDirection.Up else AndroidUacVolumeDirection.Down,
    )

    @Test
    fun parserFindsThePlaybackVolumeOnly() {
        assertEquals(AndroidUacVolumeControl(AndroidUacVersion.Uac2, 0, 2, 0, true), find(StubUac2Dac().descriptors))
        // Master without volume: the first channel that has one, and no master mute either.
        assertEquals(AndroidUacVolumeControl(AndroidUacVersion.Uac2, 0, 2, 1, false), find(ac(0x20), it2(0x0101), fu2(1, 0x00, 0x0C), ot(0x0302)))
        // UAC 1: one control byte per channel, volume in bit 1.
        val uac1 = find(ac(0), b(12, 0x24, 2, 1, 1, 1, 0, 2, 3, 0, 0, 0), b(9, 0x24, 6, 2, 1, 1, 0x03, 0, 0), b(9, 0x24, 3, 3, 2, 3, 0, 2, 0))
        assertEquals(AndroidUacVolumeControl(AndroidUacVersion.Uac1, 0, 2, 0, true), uac1)
        // A capture path (microphone to USB), a loop, another protocol and a zero length find nothing.
        assertNull(find(ac(0x20), it2(0x0201), fu2(1, 0x0F, 0), ot(0x0101)))
        assertNull(find(ac(0x20), it2(0x0101), fu2(2, 0x0F, 0), ot(0x0302)))
        assertNull(find(ac(0x30), it2(0x0101), fu2(1, 0x0F, 0), ot(0x0302)))
        assertNull(find(b(0, 0x24), ac(0x20), it2(0x0101), fu2(1, 0x0F, 0), ot(0x0302)))
    }

    @Test
    fun volumeStepsOnTheGridAndStopsAtTheBounds() {
        // At least 1 dB per step, on a coarser grid its resolution.
        assertEquals(listOf(-19 * 256, -21 * 256), listOf(next(-20 * 256, true), next(-20 * 256, false)))
        // With a resolution of 512, the 256 minimum rounds up to one grid step: -20 * 256 + 512 =
        // -18 * 256.
        assertEquals(-18 * 256, next(-20 * 256, true, AndroidUacVolumeRange(-60 * 256, 0, 512)))
        // -128 + 256 passes the top and is held at 0; from the top going up, or the bottom going
        // down, there is no next value, so null.
        assertEquals(listOf(0, null, null), listOf(next(-128, true), next(0, true), next(-60 * 256, false)))
        // A step into the gap between subranges lands on the nearest value beyond it.
        val low = AndroidUacVolumeRange(-10_000, -6_000, 256)
        val high = AndroidUacVolumeRange(-3_000, 0, 256)
        // Up from -6000 reaches -5744, inside the gap, so the result is -3000, the start of the
        // higher range; down from -3000 reaches -3256 and lands on -6000, with the ranges given in
        // either order.
        assertEquals(listOf(-3_000, -6_000), listOf(next(-6_000, true, high, low), next(-3_000, false, low, high)))
        // No ranges, or a range whose min is above its max, give no step.
        assertNull(next(0, true, *emptyArray()))
        assertNull(next(0, true, AndroidUacVolumeRange(0, -256, 1)))
    }

    @Test
    fun volumeOperationReadsWritesAndFails() {
        val dac = StubUac2Dac()
        val transfer = AndroidUsbControlTransfer { type, request, value, index, buffer, length, _ ->
            dac.controlTransfer(type, request, value, index, buffer, length)
        }
        // The DAC starts at -20 dB, so an increase returns -19 dB together with the range it read.
        assertEquals(
            AndroidUacVolumeOperationResult.Ready(AndroidUacVolumeValue(-19 * 256), listOf(range)),
            performAndroidUacVolumeOperation(dac.descriptors, transfer, increase = true),
        )
        // A write the caller declines fails the step and leaves the device as it was.
        assertThrows(IOException::class.java) { performAndroidUacVolumeOperation(dac.descriptors, transfer, true) { -1 } }
        // The failed step leaves the value from the step above, -19 dB.
        assertEquals(-19 * 256, dac.volumeDb256)
        // ac(0x20) alone, with nothing after it, gives Unsupported.
        assertEquals(AndroidUacVolumeOperationResult.Unsupported, performAndroidUacVolumeOperation(ac(0x20), transfer, null))
        // UAC 1 reads MIN, MAX and RES (0x82 to 0x84) as one range.
        val uac1 = ac(0) + b(12, 0x24, 2, 1, 1, 1, 0, 2, 3, 0, 0, 0) + b(9, 0x24, 6, 2, 1, 1, 0x03, 0, 0) + b(9, 0x24, 3, 3, 2, 3, 0, 2, 0)
        val answers = mapOf(0x81 to -256, 0x82 to -512, 0x83 to 0, 0x84 to 256)
        // Answers each request with its value from the map, little endian in two bytes, and
        // returns 2; -512 goes out as 0x00 then 0xFE.
        val uac1Transfer = AndroidUsbControlTransfer { _, request, _, _, buffer, _, _ ->
            val answer = answers.getValue(request)
            buffer[0] = answer.toByte()
            buffer[1] = (answer shr 8).toByte()
            2
        }
        // With increase null nothing is stepped: the value is the 0x81 answer, -256, and the range
        // comes from the other three answers.
        assertEquals(
            AndroidUacVolumeOperationResult.Ready(AndroidUacVolumeValue(-256), listOf(AndroidUacVolumeRange(-512, 0, 256))),
            performAndroidUacVolumeOperation(uac1, uac1Transfer, null),
        )
    }
}
