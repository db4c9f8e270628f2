/*
 * Serializable lyric entry whose version and text both default to null when absent.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricLine(
  val version: Int? = null,
  val lyric: String? = null,
)
