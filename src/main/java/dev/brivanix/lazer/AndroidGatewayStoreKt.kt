package dev.brivanix.lazer

// Returns the single user id found in the playlist cache keys, or null if there is none or more than one.
internal fun cachedUserIdHint(keys: Set<String>): Long? = keys
    .asSequence()
    .mapNotNull { key -> key.removePrefix("user.playlists.").takeIf { it != key }?.toLongOrNull() }
    .distinct()
    .singleOrNull()
