package dev.brivanix.lazer

internal object LazerAppKtSearchPageLambda000InlinedItemsDefault1 : Function1<Any?, Unit?> {
  /**
   * Yields null for every input, whatever its value.
   */
  public override fun invoke(it: Any?): Unit? = null
}
