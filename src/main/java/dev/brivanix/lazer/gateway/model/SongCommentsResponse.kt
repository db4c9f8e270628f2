package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * One page of a song's comments; more is false on the last page.
 */
@Serializable
data class SongCommentsResponse(
    val code: Int = 0,
    val total: Int = 0,
    val more: Boolean = false,
    val hotComments: List<SongComment> = emptyList(),
    val comments: List<SongComment> = emptyList(),
)
