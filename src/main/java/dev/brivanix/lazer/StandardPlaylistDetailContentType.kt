/*
 * Adapts a per-track content type function to a lazy list's index lookup.
 */
package dev.brivanix.lazer

internal class StandardPlaylistDetailContentType(
    private val contentType: (LazerTrack) -> Any?,
    private val items: List<LazerTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
