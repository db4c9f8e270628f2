package dev.brivanix.lazer

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioOutput
import androidx.media3.exoplayer.audio.AudioOutputProvider
import java.nio.ByteBuffer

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
            .setFormatSupportLevel(AudioOutputProvider.FORMAT_SUPPORTED_DIRECTLY)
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

/**
 * Opens the PCM stream to a permitted device on its open connection. Android's USB host API has no
 * isochronous transfers, so this build has no stream of its own: a build that brings a transport
 * sets this, and until then direct output fails to start.
 */
internal var androidUac2PcmTransportOpener: (UsbDeviceConnection, UsbDevice, AudioOutputProvider.OutputConfig) -> AndroidUac2PcmTransport =
    { _, _, _ -> throw AndroidUac2PcmTransportException(-1, false, "No USB audio stream transport in this build") }

/**
 * The direct output for the player, or null when direct output isn't enabled or its device is
 * gone or not permitted; the player then keeps the system's output.
 */
internal fun androidUsbUacDirectAudioOutputProvider(context: Context): AudioOutputProvider? {
    val state = LazerUsbUacDirectOutputStateStore.state.value
    if (state.status != LazerUsbUacDirectOutputStatus.Enabled) return null
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val device = usbManager.deviceList[state.deviceId]?.takeIf(usbManager::hasPermission) ?: return null
    return AndroidUac2DirectAudioOutputProvider(usbManager, device)
}

/**
 * Plays through an AndroidUac2PcmTransport on one USB device. DoP streams go unchanged; other PCM
 * follows androidUac2DirectPcmFormatSupport. A transport that fails to open marks direct output
 * Failed.
 */
internal class AndroidUac2DirectAudioOutputProvider(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
) : AudioOutputProvider {
    override fun getFormatSupport(config: AudioOutputProvider.FormatConfig): AudioOutputProvider.FormatSupport =
        if (androidUac2DoPFormatSupport(config)) {
            AudioOutputProvider.FormatSupport.Builder()
                .setFormatSupportLevel(AudioOutputProvider.FORMAT_SUPPORTED_DIRECTLY)
                .build()
        } else {
            androidUac2DirectPcmFormatSupport(config)
        }

    override fun getOutputConfig(config: AudioOutputProvider.FormatConfig): AudioOutputProvider.OutputConfig {
        if (getFormatSupport(config).supportLevel == AudioOutputProvider.FORMAT_UNSUPPORTED) {
            throw AudioOutputProvider.ConfigurationException("USB direct output can't play ${config.format}")
        }
        val format = config.format
        // Without a preference the buffer holds a quarter second.
        val bufferSize = config.preferredBufferSize.takeIf { it != C.LENGTH_UNSET }
            ?: (format.sampleRate / 4 * Util.getPcmFrameSize(format.pcmEncoding, format.channelCount))
        return AudioOutputProvider.OutputConfig.Builder()
            .setEncoding(format.pcmEncoding)
            .setSampleRate(format.sampleRate)
            .setChannelMask(Util.getAudioTrackChannelConfig(format.channelCount))
            .setBufferSize(bufferSize)
            .setAudioAttributes(config.audioAttributes)
            .setAudioSessionId(config.audioSessionId)
            .build()
    }

    override fun getAudioOutput(config: AudioOutputProvider.OutputConfig): AudioOutput {
        val connection = usbManager.openDevice(device)
            ?: throw AudioOutputProvider.InitializationException(IllegalStateException("USB device can't be opened"))
        return try {
            AndroidUac2DirectAudioOutput(androidUac2PcmTransportOpener(connection, device, config))
        } catch (error: AndroidUac2PcmTransportException) {
            connection.close()
            LazerUsbUacDirectOutputStateStore.publish(
                LazerUsbUacDirectOutputStateStore.state.value.copy(status = LazerUsbUacDirectOutputStatus.Failed),
            )
            throw AudioOutputProvider.InitializationException(error)
        }
    }

    // Support depends on the device alone, so it never changes and there is nothing to tell.
    override fun addListener(listener: AudioOutputProvider.Listener) = Unit

    override fun removeListener(listener: AudioOutputProvider.Listener) = Unit

    override fun release() = Unit
}

/**
 * One open stream. A failure the transport reports on its own is thrown from the next write.
 * Without hardware volume the samples go out unscaled.
 */
private class AndroidUac2DirectAudioOutput(
    private val transport: AndroidUac2PcmTransport,
) : AudioOutput {
    private val listeners = mutableListOf<AudioOutput.Listener>()
    private val frameSize = transport.channelCount * transport.bytesPerSample
    @Volatile private var failure: AndroidUac2PcmTransportException? = null

    init {
        transport.setListener(
            object : AndroidUac2PcmTransport.Listener {
                override fun onUnderrun() = listeners.forEach { it.onUnderrun() }

                override fun onFailure(error: AndroidUac2PcmTransportException) {
                    failure = error
                }

                override fun onPositionAdvancing(playoutStartSystemTimeMs: Long) =
                    listeners.forEach { it.onPositionAdvancing(playoutStartSystemTimeMs) }
            },
        )
    }

    override fun play() = transport.play()

    override fun pause() = transport.pause()

    /** Writes the whole frames it can and moves the buffer past them; true once all went. */
    override fun write(buffer: ByteBuffer, encodedAccessUnitCount: Int, presentationTimeUs: Long): Boolean {
        try {
            failure?.let { throw it }
            val frames = buffer.remaining() / frameSize
            val written = transport.writeFrames(buffer.slice(), frames)
            buffer.position(buffer.position() + written * frameSize)
            return written == frames
        } catch (error: AndroidUac2PcmTransportException) {
            failure = null
            throw AudioOutput.WriteException(error.errorCode, error.isRecoverable)
        }
    }

    override fun flush() = transport.flush()

    override fun stop() = transport.stopAfterDrain()

    override fun release() {
        transport.setListener(null)
        transport.close()
        listeners.forEach { it.onReleased() }
    }

    override fun setVolume(volume: Float) {
        if (transport.supportsHardwareVolume) transport.setHardwareVolume(volume)
    }

    override fun isOffloadedPlayback() = false

    override fun getAudioSessionId() = transport.audioSessionId

    override fun getSampleRate() = transport.sampleRateHz

    override fun getBufferSizeInFrames() = transport.bufferSizeInFrames

    override fun getPositionUs() = Util.sampleCountToDurationUs(transport.playedFramesSinceFlush(), transport.sampleRateHz)

    override fun getPlaybackParameters(): PlaybackParameters = PlaybackParameters.DEFAULT

    override fun isStalled() = transport.isStalled

    override fun addListener(listener: AudioOutput.Listener) {
        listeners += listener
    }

    override fun removeListener(listener: AudioOutput.Listener) {
        listeners -= listener
    }

    // Playback parameters, offload and effects are never enabled for this output.
    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) = Unit

    override fun setOffloadDelayPadding(delayInFrames: Int, paddingInFrames: Int) = Unit

    override fun setOffloadEndOfStream() = Unit

    override fun attachAuxEffect(effectId: Int) = Unit

    override fun setAuxEffectSendLevel(level: Float) = Unit

    override fun setPreferredDevice(preferredDevice: AudioDeviceInfo?) = Unit
}
