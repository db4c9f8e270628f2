/*
 * Maps a list index to the caller's key for the track there.
 */
package dev.brivanix.lazer

class ReorderableQueueListItemsKey(
  private val key: (Int, LazerTrack) -> Any,
  private val items: List<LazerTrack>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
