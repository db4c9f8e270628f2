package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.Serializable

/**
 * The room's last play command and playlist. A targetSongId of 0 or below means no track.
 */
@Serializable
data class ListenTogetherPlaybackState(
    val commandType: String = "",
    val playStatus: String = "PAUSE",
    val progressMillis: Long = 0,
    val clientSequence: Long = 0,
    val targetSongId: Long = 0,
    val playMode: String = "ORDER_LOOP",
    val trackIds: List<Long> = emptyList(),
    val versions: List<ListenTogetherPlaylistVersion> = emptyList(),
)
