/*
 * Names which replay gain source applies: none, track, or album.
 */
package dev.brivanix.lazer

enum class LazerReplayGainSource { None, Track, Album }
