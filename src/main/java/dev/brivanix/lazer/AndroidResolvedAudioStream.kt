package dev.brivanix.lazer

/**
 * A gateway song's stream URL with the source entry published for it.
 */
data class AndroidResolvedAudioStream(
    val url: String,
    val source: PlaybackSourceSnapshot,
)
