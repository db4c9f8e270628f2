/*
 * Page kinds, each with a fixed depth: ROOT 0; PLAYLIST and SETTINGS 1; ARTIST and ABOUT 2.
 */
package dev.brivanix.lazer

internal enum class LazerMainPageKind(val depth: Int) { ROOT(0), PLAYLIST(1), SETTINGS(1), ARTIST(2), ABOUT(2) }
