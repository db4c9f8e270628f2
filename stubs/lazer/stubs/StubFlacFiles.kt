// Stands in for the audio files a user keeps on the device: writes small real FLAC files (mono
// silence, 8 kHz, 16 bit) with Vorbis-comment tags and an embedded front cover, as a tagger leaves
// them. Any FLAC reader plays them; the frames hold one constant subframe each.
package lazer.stubs

import java.io.ByteArrayOutputStream
import java.io.File

object StubFlacFiles {
    private const val SAMPLE_RATE = 8_000
    private const val BLOCK_SIZE = 4_000

    fun write(file: File, seconds: Int, tags: Map<String, String>, cover: ByteArray? = null): File {
        val samples = SAMPLE_RATE * seconds
        val blocks = listOfNotNull(0 to streamInfo(samples), 4 to vorbisComment(tags), cover?.let { 6 to picture(it) })
        val out = ByteArrayOutputStream()
        out.write("fLaC".toByteArray())
        blocks.forEachIndexed { index, (type, body) ->
            out.write((if (index == blocks.lastIndex) 0x80 else 0) or type)
            out.write(bigEndian(body.size.toLong(), 3))
            out.write(body)
        }
        for (frame in 0 until (samples + BLOCK_SIZE - 1) / BLOCK_SIZE) {
            out.write(frame(frame, minOf(BLOCK_SIZE, samples - frame * BLOCK_SIZE)))
        }
        file.parentFile?.mkdirs()
        file.writeBytes(out.toByteArray())
        return file
    }

    // Block sizes, unknown frame sizes, rate / channels - 1 / bits - 1 / total samples, no MD5.
    private fun streamInfo(samples: Int): ByteArray =
        bigEndian(BLOCK_SIZE.toLong(), 2) + bigEndian(BLOCK_SIZE.toLong(), 2) + ByteArray(6) +
            bigEndian((SAMPLE_RATE.toLong() shl 44) or (15L shl 36) or samples.toLong(), 8) + ByteArray(16)

    private fun vorbisComment(tags: Map<String, String>): ByteArray {
        val fields = listOf("lazer stubs") + tags.map { (key, value) -> "$key=$value" }
        val out = ByteArrayOutputStream()
        fields.forEachIndexed { index, field ->
            val bytes = field.toByteArray()
            out.write(littleEndian(bytes.size))
            out.write(bytes)
            if (index == 0) out.write(littleEndian(tags.size))
        }
        return out.toByteArray()
    }

    // Front cover (type 3), no description, its size and depth as a 1x1 picture.
    private fun picture(bytes: ByteArray): ByteArray {
        val mime = "image/png".toByteArray()
        return bigEndian(3, 4) + bigEndian(mime.size.toLong(), 4) + mime + bigEndian(0, 4) +
            bigEndian(1, 4) + bigEndian(1, 4) + bigEndian(24, 4) + bigEndian(0, 4) +
            bigEndian(bytes.size.toLong(), 4) + bytes
    }

    // Fixed block size, rate from STREAMINFO, mono, 16 bit; one CONSTANT subframe of zero.
    private fun frame(number: Int, blockSize: Int): ByteArray {
        var bytes = byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0x70, 0x08) + utf8Number(number) + bigEndian(blockSize - 1L, 2)
        bytes += crc8(bytes)
        bytes += byteArrayOf(0, 0, 0)
        return bytes + bigEndian(crc16(bytes).toLong(), 2)
    }

    private fun utf8Number(number: Int): ByteArray =
        if (number < 0x80) byteArrayOf(number.toByte()) else byteArrayOf((0xC0 or (number shr 6)).toByte(), (0x80 or (number and 0x3F)).toByte())

    private fun crc8(bytes: ByteArray): Byte {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF }
        }
        return crc.toByte()
    }

    private fun crc16(bytes: ByteArray): Int {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x8005) and 0xFFFF else (crc shl 1) and 0xFFFF }
        }
        return crc
    }

    private fun bigEndian(value: Long, size: Int): ByteArray = ByteArray(size) { (value shr (8 * (size - 1 - it))).toByte() }

    private fun littleEndian(value: Int): ByteArray = ByteArray(4) { (value shr (8 * it)).toByte() }
}
