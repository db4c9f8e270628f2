/*
 * Turns a key function over index and track into a lazy-list key lookup.
 */
package dev.brivanix.lazer

internal class StaticQueueListKey(
    private val key: (Int, LazerTrack) -> Any,
    private val items: List<LazerTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
