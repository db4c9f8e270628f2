package dev.brivanix.lazer

import android.content.Context
import dev.brivanix.lazer.gateway.GatewaySessionStore

/**
 * Keeps the session cookie in the app's SharedPreferences. commit() writes it to disk before
 * returning, so the session survives a restart.
 */
class AndroidGatewayStore(context: Context) : GatewaySessionStore {
    private val preferences = context.getSharedPreferences("lazer.gateway", Context.MODE_PRIVATE)

    override var sessionCookie: String?
        get() = preferences.getString("session.cookie", null)
        set(value) {
            preferences.edit().putString("session.cookie", value).commit()
        }
}

// Returns the single user id found in the playlist cache keys, or null if there is none or more than one.
internal fun cachedUserIdHint(keys: Set<String>): Long? = keys
    .asSequence()
    .mapNotNull { key -> key.removePrefix("user.playlists.").takeIf { it != key }?.toLongOrNull() }
    .distinct()
    .singleOrNull()
