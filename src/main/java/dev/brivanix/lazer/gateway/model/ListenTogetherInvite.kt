/*
 * Identifies a listen-together room and its inviter.
 */
package dev.brivanix.lazer.gateway.model

data class ListenTogetherInvite(
    val roomId: String,
    val inviterId: Long
) {
    /**
     * Negative song ids, e.g. -5, become 0 in the link.
     */
    fun shareUrl(songId: Long = 0): String =
        "https://st.music.163.com/listen-together/share/?songId=${songId.coerceAtLeast(0)}&roomId=$roomId&inviterId=$inviterId"
}
