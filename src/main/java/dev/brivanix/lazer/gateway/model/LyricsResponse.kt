package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * lrc is line-timed text, tlyric its translation and yrc the word-timed text; each may be absent.
 */
@Serializable
data class LyricsResponse(
    val code: Int = 0,
    val lrc: LyricLine? = null,
    val tlyric: LyricLine? = null,
    val yrc: LyricLine? = null,
)
