/*
 * Maps a lazy-list index to a content type by applying itemContentType to items[index].
 */
package dev.brivanix.lazer

internal class HomePageItemsContentType(
        private val itemContentType: (LazerTrack) -> Any?,
        private val items: List<LazerTrack>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return itemContentType(items[index])
    }
}
