/*
 * Holds one listen-together room's id, inviter, host flag and connection phase. It starts
 * CONNECTING, with no participants and a null remote track.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.ListenTogetherParticipant

internal data class LazerListenTogetherState(
    val roomId: String,
    val inviterId: Long,
    val isHost: Boolean,
    val connection: LazerListenTogetherConnection = LazerListenTogetherConnection.CONNECTING,
    val participants: List<ListenTogetherParticipant> = emptyList(),
    val remoteTrackId: Long? = null,
)
