/*
 * Names five layers: artist, playlist, settings, about and player.
 */
package dev.brivanix.lazer

internal enum class LazerBackLayer { ARTIST, PLAYLIST, SETTINGS, ABOUT, PLAYER }
