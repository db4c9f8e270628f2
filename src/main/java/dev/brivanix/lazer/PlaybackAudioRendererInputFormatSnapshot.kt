/*
 * Captures the renderer's input sample rate, encoding, channel count and MIME type, and turns a
 * Media3 encoding constant into a readable PCM label.
 */
package dev.brivanix.lazer

import androidx.media3.common.C

/**
 * The format the audio renderer receives; each field is null when the decoder does not report it.
 */
data class PlaybackAudioRendererInputFormatSnapshot(
    val sampleRate: Int?,
    val encoding: String?,
    val channelCount: Int?,
    val mimeType: String?,
)

/**
 * Null for no value or an encoding that is not PCM, e.g. a compressed input.
 */
internal fun media3PcmEncodingLabel(encoding: Int): String? = when (encoding) {
    /**
     * Wider PCM widths have little- and big-endian labels, e.g. C.ENCODING_PCM_24BIT_BIG_ENDIAN
     * gives "PCM 24-bit BE"; 8-bit and float have one each.
     */
    C.ENCODING_PCM_8BIT -> "PCM 8-bit"
    C.ENCODING_PCM_16BIT -> "PCM 16-bit"
    C.ENCODING_PCM_16BIT_BIG_ENDIAN -> "PCM 16-bit BE"
    C.ENCODING_PCM_24BIT -> "PCM 24-bit"
    C.ENCODING_PCM_24BIT_BIG_ENDIAN -> "PCM 24-bit BE"
    C.ENCODING_PCM_32BIT -> "PCM 32-bit"
    C.ENCODING_PCM_32BIT_BIG_ENDIAN -> "PCM 32-bit BE"
    C.ENCODING_PCM_FLOAT -> "PCM float"
    else -> null
}
