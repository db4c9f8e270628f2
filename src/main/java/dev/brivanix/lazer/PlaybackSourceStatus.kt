package dev.brivanix.lazer

/**
 * Resolved once the stream URL is known; Prepared once the player first reaches READY on it.
 */
enum class PlaybackSourceStatus { Resolved, Prepared }
