package dev.brivanix.lazer

/**
 * The screen edge a back swipe started from.
 */
internal enum class LazerSwipeEdge { Left, Right }
