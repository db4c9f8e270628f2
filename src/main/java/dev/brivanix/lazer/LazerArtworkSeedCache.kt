/*
 * Caches colors by string key, keeping at most capacity entries and dropping the oldest by access
 * order.
 */
package dev.brivanix.lazer

import androidx.compose.ui.graphics.Color

internal class LazerArtworkSeedCache(private val capacity: Int) {
  private val entries = LinkedHashMap<String, Color>()

  /**
   * Removing and reinserting a hit moves it to the newest end.
   */
  fun get(key: String): Color? =
    entries.remove(key)?.also { color -> entries[key] = color }

  fun put(key: String, value: Color) {
    // Overwriting an existing key keeps its old position.
    entries[key] = value
    while (entries.size > capacity) entries.remove(entries.keys.first())
  }
}
