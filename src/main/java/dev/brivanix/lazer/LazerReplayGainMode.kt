/*
 * Names three replay gain modes: off, per track, or per album.
 */
package dev.brivanix.lazer

enum class LazerReplayGainMode { Off, Track, Album }
