/*
 * Wraps an ordered channel list, rejects empty or repeating lists when constructed, and offers
 * ready-made mono and stereo layouts.
 */
package dev.brivanix.lazer

public data class AudioChannelLayout(val channels: List<AudioChannel>) {
    public val channelCount: Int get() = channels.size
    init {
        require(channels.isNotEmpty()) { "An audio channel layout must contain at least one channel." }
        // distinct() drops repeats, so [FrontLeft, FrontLeft] shrinks to size 1 and fails.
        require(channels.distinct().size == channels.size) { "An audio channel layout cannot repeat a channel." }
    }
    public companion object {
        public val Mono: AudioChannelLayout = AudioChannelLayout(listOf(AudioChannel.FrontCenter))
        public val Stereo: AudioChannelLayout =
            AudioChannelLayout(listOf(AudioChannel.FrontLeft, AudioChannel.FrontRight))
    }
}
