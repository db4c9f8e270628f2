package dev.brivanix.lazer

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioOutputProvider

private const val ANDROID_UAC2_ASYNC_SYNC = 1

/**
 * Rates must match exactly: 176_400 passes, 192_000 does not.
 */
internal val ANDROID_UAC2_DOP_SAMPLE_RATES_HZ = setOf(
    176_400,
    352_800,
    705_600,
)

fun androidUac2DoPFormatSupport(config: AudioOutputProvider.FormatConfig): Boolean {
    val format = config.format
    val isPackedPcm24DoPInput = format.pcmEncoding == C.ENCODING_PCM_24BIT
    // Float input counts only with high-resolution PCM output enabled; packed 24-bit needs no
    // flag.
    val isFloatDoPInput = format.pcmEncoding == C.ENCODING_PCM_FLOAT &&
        config.enableHighResolutionPcmOutput

    return format.sampleMimeType == MimeTypes.AUDIO_RAW &&
        (isPackedPcm24DoPInput || isFloatDoPInput) &&
        format.channelCount == 2 &&
        format.sampleRate in ANDROID_UAC2_DOP_SAMPLE_RATES_HZ &&
        !config.enablePlaybackParameters &&
        !config.enableOffload &&
        !config.enableTunneling
}

internal fun androidUac2DirectPcmFormatSupport(
    config: AudioOutputProvider.FormatConfig,
): AudioOutputProvider.FormatSupport {
    val format = config.format
    // Both rate bounds are inclusive, so 8_000 and 768_000 pass.
    return if (
        format.sampleMimeType == MimeTypes.AUDIO_RAW &&
        format.pcmEncoding == C.ENCODING_PCM_FLOAT &&
        config.enableHighResolutionPcmOutput &&
        format.sampleRate in 8_000..768_000 &&
        format.channelCount == 2 &&
        !config.enablePlaybackParameters &&
        !config.enableOffload &&
        !config.enableTunneling
    ) {
        // Support level 2: the format can be played without conversion.
        AudioOutputProvider.FormatSupport.Builder()
            .setFormatSupportLevel(2)
            .build()
    } else {
        // Formats failing this check still get the general PCM support decision rather than a
        // rejection.
        androidUac2PcmFormatSupport(config)
    }
}

/**
 * Any other linear PCM is taken with conversion by the sink's processors; offload, tunneling and
 * encoded formats are not.
 */
internal fun androidUac2PcmFormatSupport(
    config: AudioOutputProvider.FormatConfig,
): AudioOutputProvider.FormatSupport {
    val format = config.format
    val level = if (
        format.sampleMimeType == MimeTypes.AUDIO_RAW &&
        Util.isEncodingLinearPcm(format.pcmEncoding) &&
        !config.enableOffload &&
        !config.enableTunneling
    ) {
        AudioOutputProvider.FORMAT_SUPPORTED_WITH_TRANSCODING
    } else {
        AudioOutputProvider.FORMAT_UNSUPPORTED
    }
    return AudioOutputProvider.FormatSupport.Builder()
        .setFormatSupportLevel(level)
        .build()
}
