/*
 * Reads and writes the volume of one USB Audio Class feature unit channel through class-specific
 * control transfers on endpoint 0. Each read sends an IN request and throws IOException on a short
 * or failed reply. A write clamps the level, sends SET_CUR (through setCurrent when one is given,
 * so the caller decides whether it runs) and then reads the level back. UAC 1 and UAC 2 ask for
 * the same readings with different request codes, chosen by control.version.
 */
package dev.brivanix.lazer

import java.io.IOException

private const val REQUEST_TYPE_CLASS_INTERFACE_IN = 0xA1
private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
private const val UAC_SET_CUR = 0x01
private const val UAC1_GET_CUR = 0x81
private const val UAC1_GET_MIN = 0x82
private const val UAC1_GET_MAX = 0x83
private const val UAC1_GET_RES = 0x84
private const val UAC2_CUR = 0x01
private const val UAC2_RANGE = 0x02
private const val FEATURE_UNIT_VOLUME_CONTROL = 0x02
private const val TRANSFER_TIMEOUT_MILLIS = 1_000

/**
 * Volume requests to one feature unit channel. Values are signed 16-bit 1/256 dB, little endian.
 * setCurrent, when given, runs the SET_CUR transfer in place of a direct call.
 */
internal class AndroidUacHardwareVolume(
    private val control: AndroidUacVolumeControl,
    private val transfer: AndroidUsbControlTransfer,
    private val setCurrent: ((() -> Int) -> Int)?,
) {
    /**
     * wValue: the volume control selector in the high byte and the channel in the low byte, so
     * channel 1 gives 0x0201; every transfer of this class reuses it.
     */
    private val value = (FEATURE_UNIT_VOLUME_CONTROL shl 8) or control.channelNumber
    /**
     * wIndex: the feature unit id in the high byte and the control interface number in the low
     * byte, the same for every request.
     */
    private val index = (control.unitId shl 8) or control.controlInterfaceNumber

    /** UAC 1 gives one range from MIN, MAX and RES; UAC 2 gives the RANGE subranges. */
    @Throws(IOException::class)
    fun readVolumeRanges(): List<AndroidUacVolumeRange> =
        when (control.version) {
            AndroidUacVersion.Uac1 -> listOf(
                AndroidUacVolumeRange(
                    minimumDb256 = readInt16(UAC1_GET_MIN),
                    maximumDb256 = readInt16(UAC1_GET_MAX),
                    resolutionDb256 = readInt16(UAC1_GET_RES),
                ),
            )

            AndroidUacVersion.Uac2 -> {
                // wNumSubRanges first, then the whole block of MIN, MAX, RES triples.
                val count = read(UAC2_RANGE, 2).uint16(0)
                // The second read asks for the whole block, 2 header bytes plus 6 per subrange, so
                // 3 subranges need 20 bytes; a count of 0 reads just the header and yields an
                // empty list.
                val block = read(UAC2_RANGE, 2 + count * 6)
                (0 until count).map { range ->
                    AndroidUacVolumeRange(
                        minimumDb256 = block.int16(2 + range * 6),
                        maximumDb256 = block.int16(4 + range * 6),
                        resolutionDb256 = block.int16(6 + range * 6),
                    )
                }
            }
        }

    @Throws(IOException::class)
    fun readCurrentVolume(): AndroidUacVolumeValue =
        AndroidUacVolumeValue(
            db256 = readInt16(if (control.version == AndroidUacVersion.Uac1) UAC1_GET_CUR else UAC2_CUR),
        )

    /** Clamps to the outer bounds of ranges, writes, and returns what the device then reports. */
    @Throws(IOException::class)
    fun setAndReadBackDb256(
        db256: Int,
        ranges: List<AndroidUacVolumeRange>,
    ): AndroidUacVolumeValue {
        // With no ranges the request is limited only by the 16-bit bounds applied after this.
        val clamped = if (ranges.isEmpty()) {
            db256
        } else {
            // Only the outer bounds of all subranges apply: with ranges -12800..0 and 0..1536, a
            // request of 2000 becomes 1536. Gaps between subranges and the resolution step are not
            // enforced.
            db256.coerceIn(ranges.minOf { it.minimumDb256 }, ranges.maxOf { it.maximumDb256 })
        }.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        // Little endian, low byte first: -256 (-1 dB) is sent as 0x00 then 0xFF.
        val buffer = byteArrayOf(clamped.toByte(), (clamped shr 8).toByte())
        val write = {
            transfer.controlTransfer(
                REQUEST_TYPE_CLASS_INTERFACE_OUT,
                UAC_SET_CUR,
                value,
                index,
                buffer,
                buffer.size,
                TRANSFER_TIMEOUT_MILLIS,
            )
        }
        // setCurrent decides whether write runs; whatever count it returns is checked just like a
        // direct write.
        val written = setCurrent?.invoke(write) ?: write()
        if (written < buffer.size) {
            throw IOException("USB volume SET_CUR failed: $written")
        }
        // Returns the level the device reports after the write, not the value that was sent.
        return readCurrentVolume()
    }

    private fun readInt16(request: Int): Int = read(request, 2).int16(0)

    private fun read(
        request: Int,
        length: Int,
    ): ByteArray {
        val buffer = ByteArray(length)
        val received = transfer.controlTransfer(
            REQUEST_TYPE_CLASS_INTERFACE_IN,
            request,
            value,
            index,
            buffer,
            length,
            TRANSFER_TIMEOUT_MILLIS,
        )
        // A reply shorter than asked, or a negative failure code, aborts the whole operation with
        // IOException.
        if (received < length) {
            throw IOException("USB volume request 0x${request.toString(16)} failed: $received")
        }
        return buffer
    }
}

/**
 * Unsigned little-endian read of two bytes: 0x10 then 0x00 gives 16.
 */
private fun ByteArray.uint16(offset: Int): Int = (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)

/**
 * Sign-extends through Short: 0x00 then 0x80 gives -32768.
 */
private fun ByteArray.int16(offset: Int): Int = uint16(offset).toShort().toInt()
