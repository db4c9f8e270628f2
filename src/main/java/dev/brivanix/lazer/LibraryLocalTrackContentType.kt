/*
 * Turns an item content-type function into an index lookup over items, passing on the item found
 * there.
 */
package dev.brivanix.lazer

/**
 * Maps a list index to the content type of the item at that position.
 */
class LibraryLocalTrackContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
