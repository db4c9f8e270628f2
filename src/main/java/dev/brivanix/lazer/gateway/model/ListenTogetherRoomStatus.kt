package dev.brivanix.lazer.gateway.model

/**
 * Built from a status response; inRoom false means the user is no longer in a room.
 */
data class ListenTogetherRoomStatus(
    val inRoom: Boolean = false,
    val participants: List<ListenTogetherParticipant> = emptyList(),
)
