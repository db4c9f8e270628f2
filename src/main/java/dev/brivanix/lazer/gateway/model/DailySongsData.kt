/*
 * Serializable wrapper for a list of daily songs; a missing field decodes as an empty list.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

@Serializable
data class DailySongsData(
    val dailySongs: List<Song> = emptyList()
)
