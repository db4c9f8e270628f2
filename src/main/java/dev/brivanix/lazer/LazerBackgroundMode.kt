/*
 * Enumerates four background choices: solid, image and two now-playing modes.
 */
package dev.brivanix.lazer

enum class LazerBackgroundMode { SOLID, IMAGE, NOW_PLAYING_DYNAMIC, NOW_PLAYING_STATIC }
