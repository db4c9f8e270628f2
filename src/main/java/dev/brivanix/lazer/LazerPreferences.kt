/*
 * Wraps one private SharedPreferences file, reading and writing string values by key.
 */
package dev.brivanix.lazer

import android.content.Context

/**
 * A named key-value store on Android SharedPreferences; every value is kept as a string.
 */
class LazerPreferences(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    val keys: Set<String>
        get() = preferences.all.keys

    fun getString(key: String): String? = preferences.getString(key, null)

    /** A null value removes the key. */
    fun putString(key: String, value: String?) {
        // The trailing apply() is the editor's: memory changes at once, and the disk write follows
        // in the background.
        preferences.edit().apply {
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }
}
