/*
 * Defines a PCM audio output contract: callers write frames, control playback, query format,
 * position and stall state, optionally set hardware volume, and receive underrun, failure and
 * position-advancing callbacks through a registered Listener.
 */
package dev.brivanix.lazer

import java.nio.ByteBuffer

interface AndroidUac2PcmTransport {
    val sampleRateHz: Int
    val channelCount: Int
    val bytesPerSample: Int
    val bufferSizeInFrames: Long
    /**
     * Implementations that do not override this report 0.
     */
    val audioSessionId: Int
        get() = 0

    fun play()

    fun pause()

    fun stopAfterDrain()

    fun flush()

    fun close()

    fun playedFramesSinceFlush(): Long

    val isStalled: Boolean

    @Throws(AndroidUac2PcmTransportException::class)
    fun writeFrames(
        pcm: ByteBuffer,
        frameCount: Int,
    ): Int

    val supportsHardwareVolume: Boolean

    @Throws(AndroidUac2PcmTransportException::class)
    fun setHardwareVolume(volume: Float)

    fun setListener(listener: Listener?)

    interface Listener {
        fun onUnderrun()

        fun onFailure(error: AndroidUac2PcmTransportException)

        fun onPositionAdvancing(playoutStartSystemTimeMs: Long)
    }
}
