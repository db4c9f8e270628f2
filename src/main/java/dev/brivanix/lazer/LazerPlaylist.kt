/*
 * Serializable playlist record whose optional fields fall back to the defaults given; subtitle
 * only mirrors creator.
 */
package dev.brivanix.lazer

import kotlinx.serialization.Serializable

@Serializable
data class LazerPlaylist(
    val id: Long,
    val title: String,
    val creator: String,
    val coverUrl: String? = null,
    val trackCount: Int = 0,
    val isLikedSongsPlaylist: Boolean = false,
) {
    /**
     * The line under the title; creator never is blank (see toLazerPlaylist).
     */
    val subtitle: String
        get() = creator
}
