/*
 * Turns a lazy-list index into the Long key of items[index].
 */
package dev.brivanix.lazer

internal class HomePageItemsKey(
        private val key: (LazerTrack) -> Long,
        private val items: List<LazerTrack>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
