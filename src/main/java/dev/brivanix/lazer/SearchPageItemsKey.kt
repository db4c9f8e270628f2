/*
 * Turns a lazy-list index into the key of the track at that position in items.
 */
package dev.brivanix.lazer

internal class SearchPageItemsKey(
  private val key: (LazerTrack) -> Any,
  private val items: List<LazerTrack>,
) : Function1<Int, Any?> {
  /**
   * Applies key to the item at index. The index must lie within items.
   */
  public override fun invoke(index: Int): Any? = this.key(items[index])
}
