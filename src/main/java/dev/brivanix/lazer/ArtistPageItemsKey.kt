/*
 * Turns a lazy-list index into the Long that key returns for items[index].
 */
package dev.brivanix.lazer

internal class ArtistPageItemsKey(
        private val key: (LazerTrack) -> Long,
        private val items: List<LazerTrack>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
