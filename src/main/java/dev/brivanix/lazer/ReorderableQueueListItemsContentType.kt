package dev.brivanix.lazer

class ReorderableQueueListItemsContentType(
  private val items: List<LazerTrack>
) : (Int) -> Any? {
  // The item is read only for its bounds check; no content type is given.
  override fun invoke(index: Int): Any? {
    items[index]
    // Null puts every item in the same content type.
    return null
  }
}
