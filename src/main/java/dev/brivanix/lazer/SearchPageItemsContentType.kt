/*
 * Maps a lazy-list index to the content type that contentType gives for the track at that
 * position.
 */
package dev.brivanix.lazer

internal class SearchPageItemsContentType(
  private val contentType: (LazerTrack) -> Any?,
  private val items: List<LazerTrack>,
) : Function1<Int, Any?> {
  /**
   * Applies contentType to the item at index. The index must lie within items.
   */
  public override fun invoke(index: Int): Any? = this.contentType(items[index])
}
