/*
 * Turns an item key function into an index lookup over items.
 */
package dev.brivanix.lazer

/**
 * Maps a list index to that item's key. Throws if the index is out of range.
 */
class MePlaylistKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
