/*
 * Adapts an item content-type function to index lookup; an out-of-range index throws.
 */
package dev.brivanix.lazer

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
