package dev.brivanix.lazer

/**
 * Loop plays the queue in order and wraps from the last track to the first; RepeatOne replays the
 * current track when it ends; Shuffle picks another queued track at random.
 */
enum class LazerPlayMode { Loop, RepeatOne, Shuffle }
