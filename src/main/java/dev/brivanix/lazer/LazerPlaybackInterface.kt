package dev.brivanix.lazer

/**
 * SYSTEM_MEDIA plays through the system's media session and notification; INDEPENDENT keeps
 * playback to the app.
 */
enum class LazerPlaybackInterface { SYSTEM_MEDIA, INDEPENDENT }
