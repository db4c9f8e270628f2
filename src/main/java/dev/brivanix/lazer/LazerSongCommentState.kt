package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.SongComment

/**
 * Comment sheet state for one song; a songId of 0 or less means no song.
 */
data class LazerSongCommentState(
    val songId: Long = 0L,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isEnded: Boolean = false,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val hotComments: List<SongComment> = emptyList(),
    val comments: List<SongComment> = emptyList(),
)
