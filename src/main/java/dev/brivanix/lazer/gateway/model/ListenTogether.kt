/*
 * Turns the loosely typed data object of listen-together answers into typed values, and keeps the
 * room playlist's per-user version list. Most readers pull single fields out of the JsonObject
 * with safe casts, so a field of the wrong JSON type counts as missing instead of throwing. Only
 * the playback-state reader runs the full decoder, which skips unknown keys. The increment helper
 * raises one user's entry and the merge helper keeps each user's highest entry. Invite parsing
 * accepts a share URL or two words and gives null for anything malformed.
 */
package dev.brivanix.lazer.gateway.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

// Keys the service adds later are skipped instead of failing the decode.
private val listenTogetherJson = Json { ignoreUnknownKeys = true }

/**
 * A value of extension function type, so it reads both as response.requireListenTogetherSuccess()
 * and as requireListenTogetherSuccess(response). Any code outside 200..299 throws.
 */
val requireListenTogetherSuccess: ListenTogetherResponse.() -> Unit = {
    check(code in 200..299) { message ?: "listen together failed with code $code" }
}

// Code 488 means the room is closed, the same as the HTTP status 488.
fun ListenTogetherResponse.isListenTogetherClosed(): Boolean = code == 488

/**
 * The roomId of a create answer; null when it is missing or blank.
 */
fun ListenTogetherResponse.listenTogetherCreatedRoomId(): String? =
    (data?.get("roomId") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/**
 * Null when the answer carries no inRoom flag. Participants without a positive userId are dropped.
 */
fun ListenTogetherResponse.listenTogetherRoomStatus(): ListenTogetherRoomStatus? {
    // Without data the status is unknown, which is reported as null rather than as not being in a
    // room.
    val data = data ?: return null
    // An inRoom that is missing, or is an object or array, makes the whole status null even when
    // participants are present.
    val inRoom = (data["inRoom"] as? JsonPrimitive)?.booleanOrNull ?: return null
    // A missing or non-array participants field gives an empty list, and array elements that are
    // not objects are skipped.
    val participants = (data["participants"] as? JsonArray).orEmpty().mapNotNull { element ->
        val user = element as? JsonObject ?: return@mapNotNull null
        // longOrNull fails for fractional or non-numeric ids and takeIf drops 0 and negatives, so
        // such entries vanish without an error.
        val userId = (user["userId"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0L }
            ?: return@mapNotNull null
        ListenTogetherParticipant(
            userId = userId,
            nickname = (user["nickname"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            avatarUrl = (user["avatarUrl"] as? JsonPrimitive)?.contentOrNull,
        )
    }
    return ListenTogetherRoomStatus(inRoom = inRoom, participants = participants)
}

/**
 * Null when the playlist answer has no data; missing fields take the defaults of the state.
 */
fun ListenTogetherResponse.listenTogetherPlaybackState(): ListenTogetherPlaybackState? =
    data?.let { listenTogetherJson.decodeFromJsonElement(ListenTogetherPlaybackState.serializer(), it) }

/**
 * Keeps the higher version per user, local users first. For example, local [1:2, 2:1] and remote
 * [2:3, 3:1] give [1:2, 2:3, 3:1].
 */
fun mergeListenTogetherVersions(
    local: List<ListenTogetherPlaylistVersion>,
    remote: List<ListenTogetherPlaylistVersion>,
): List<ListenTogetherPlaylistVersion> {
    // Insertion order decides the output order, which is why local users come first and
    // remote-only users follow in remote order. A user listed twice in one input also collapses to
    // its highest version.
    val merged = LinkedHashMap<Long, Long>()
    (local + remote).forEach { merged[it.userId] = maxOf(merged[it.userId] ?: it.version, it.version) }
    return merged.map { (userId, version) -> ListenTogetherPlaylistVersion(userId, version) }
}

/**
 * Raises the given user's version by one; a user not yet listed is added with version 1.
 */
fun List<ListenTogetherPlaylistVersion>.incrementListenTogetherVersion(
    userId: Long,
): List<ListenTogetherPlaylistVersion> =
    if (any { it.userId == userId }) {
        // Every entry with this id is raised and order is kept, e.g. [1:2, 2:1] for user 2 gives
        // [1:2, 2:2].
        map { if (it.userId == userId) it.copy(version = it.version + 1) else it }
    } else {
        // For example, [1:2] for user 5 gives [1:2, 5:1].
        this + ListenTogetherPlaylistVersion(userId, 1)
    }

/**
 * Reads an invite from a share URL (its roomId and inviterId parameters, also inside longer text)
 * or from "roomId inviterId". Null when either part is missing or the inviter id is not positive.
 */
fun parseListenTogetherInvite(invitation: String): ListenTogetherInvite? {
    val text = invitation.trim()
    val roomId: String?
    val inviterId: Long?
    if ("roomId=" in text) {
        // The URL form is chosen whenever "roomId=" appears anywhere, with no fallback to the
        // two-word form when inviterId is missing.
        roomId = inviteQueryValue(text, "roomId")
        inviterId = inviteQueryValue(text, "inviterId")?.toLongOrNull()
    } else {
        // Any run of whitespace separates, so "r1   7" works but one or three words give null.
        val parts = text.split(Regex("\\s+"))
        if (parts.size != 2) return null
        roomId = parts[0]
        inviterId = parts[1].toLongOrNull()
    }
    if (roomId.isNullOrBlank() || inviterId == null || inviterId <= 0L) return null
    return ListenTogetherInvite(roomId = roomId, inviterId = inviterId)
}

private fun inviteQueryValue(text: String, name: String): String? =
    Regex("[?&]$name=([^&#\\s]+)").find(text)?.groupValues?.get(1)
