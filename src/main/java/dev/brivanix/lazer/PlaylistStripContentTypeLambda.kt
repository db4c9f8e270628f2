/*
 * Resolves an index to contentType(items[index]), so an index outside items throws.
 */
package dev.brivanix.lazer

public class PlaylistStripContentTypeLambda(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}
