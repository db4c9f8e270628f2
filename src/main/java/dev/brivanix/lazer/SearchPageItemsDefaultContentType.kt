/*
 * One shared, stateless object that gives every item the same type.
 */
package dev.brivanix.lazer

internal object SearchPageItemsDefaultContentType : Function1<Any?, Unit?> {
  /**
   * Yields null for every input, whatever its value.
   */
  public override fun invoke(it: Any?): Unit? = null
}
