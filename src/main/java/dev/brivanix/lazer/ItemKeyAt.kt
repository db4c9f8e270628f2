/*
 * Adapts an item key function to index lookup over the given list.
 */
package dev.brivanix.lazer

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
