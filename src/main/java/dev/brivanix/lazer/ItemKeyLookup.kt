/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package dev.brivanix.lazer

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
