/*
 * Keeps a running count of the bytes written while the real track is not playing, and takes them
 * off the reported head position until play or flush clears the count. The real object's play
 * state decides both things: whether a write is held, and whether the head is lowered.
 */
package dev.brivanix.lazer

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The tests' audio output (robolectric.properties): Robolectric's AudioTrack stand-in, whose head
 * counts each frame as played once it is written, here leaving out what a track takes while it
 * does not play until it plays. Otherwise a paused track that takes the rest of its stream counts
 * it played and ends, and the player goes on to the next one.
 */
@Implements(AudioTrack::class)
class PausedAudioTrackShadow : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var heldBytes = 0
    private val playing get() = track.playState == AudioTrack.PLAYSTATE_PLAYING

    private fun hold(written: Int) = written.also { if (!playing && it > 0) heldBytes += it }

    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) =
        hold(super.native_write_native_bytes(data, position, size, format, blocking))

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) =
        hold(super.native_write_byte(data, offset, size, format, blocking))

    /**
     * Held bytes become frames by the track's frame size. In 16-bit stereo a frame is four bytes,
     * so 4,000 held bytes take 1,000 frames off the head while the track is paused, and nothing
     * once it plays.
     */
    @Implementation
    override fun getPlaybackHeadPosition() =
        super.getPlaybackHeadPosition() - if (playing) 0 else heldBytes / track.format.frameSizeInBytes

    @Implementation
    override fun play() { super.play(); heldBytes = 0 }

    @Implementation
    override fun flush() { super.flush(); heldBytes = 0 }
}
