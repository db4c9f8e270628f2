// Part of the stand-in for the online music service (see StubMusicService): the audio and pictures
// it serves, generated on request instead of recorded music and photos.
package lazer.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * A mono PCM 16-bit WAV: a sine tone of [frequency] Hz lasting [millis], faded in and out over
 * 50 ms so it starts and ends without a click.
 */
fun toneWav(frequency: Double, millis: Long, sampleRate: Int): ByteArray {
    val samples = (millis * sampleRate / 1_000).toInt()
    val fade = sampleRate / 20
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate)
        .putInt(sampleRate * 2).putShort(2).putShort(16)
    buffer.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) {
        val envelope = min(1.0, min(i, samples - 1 - i).toDouble() / fade)
        buffer.putShort((sin(2 * PI * frequency * i / sampleRate) * envelope * 0.3 * Short.MAX_VALUE).toInt().toShort())
    }
    return buffer.array()
}

// A 64 x 64 diagonal gradient whose two colours come from the name, so every cover differs.
fun artworkPng(name: String): ByteArray {
    val hash = MessageDigest.getInstance("SHA-256").digest(name.toByteArray())
    val from = intArrayOf(hash[0].toInt() and 0xff, hash[1].toInt() and 0xff, hash[2].toInt() and 0xff)
    val to = intArrayOf(hash[3].toInt() and 0xff, hash[4].toInt() and 0xff, hash[5].toInt() and 0xff)
    return png(64) { x, y ->
        val t = (x + y) / 126.0
        (0..2).fold(0) { rgb, c -> (rgb shl 8) or (from[c] + (to[c] - from[c]) * t).toInt() }
    }
}

/**
 * A QR-like picture of [text]: three finder squares and 25 x 25 modules taken from the text's
 * hash. Nothing reads it back; the stand-in is told of a scan through StubMusicService.scanQr.
 */
fun qrPng(text: String): ByteArray {
    val bits = MessageDigest.getInstance("SHA-512").digest(text.toByteArray())
    fun finder(x: Int, y: Int) = x in 0..6 && y in 0..6 && (x == 0 || y == 0 || x == 6 || y == 6 || (x in 2..4 && y in 2..4))
    return png(25 * 8) { px, py ->
        val x = px / 8
        val y = py / 8
        val index = y * 25 + x
        val dark = when {
            x < 8 && y < 8 -> finder(x, y)
            x > 16 && y < 8 -> finder(x - 18, y)
            x < 8 && y > 16 -> finder(x, y - 18)
            else -> (bits[index / 8 % bits.size].toInt() shr (index % 8)) and 1 == 1
        }
        if (dark) 0x000000 else 0xffffff
    }
}

private fun png(size: Int, color: (Int, Int) -> Int): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until size) for (x in 0 until size) image.setRGB(x, y, color(x, y))
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
