package dev.brivanix.lazer

private enum class LazerBackLayer { ARTIST, PLAYLIST, SETTINGS, ABOUT, PLAYER }
