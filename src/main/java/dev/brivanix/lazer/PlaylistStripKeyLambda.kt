/*
 * Resolves an index to key(items[index]), giving each lazy list item its key.
 */
package dev.brivanix.lazer

public class PlaylistStripKeyLambda(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>
) : Function1<Int, Any> {
  override fun invoke(index: Int) = key(items[index])
}
