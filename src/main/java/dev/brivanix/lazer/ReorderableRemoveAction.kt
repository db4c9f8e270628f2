/*
 * Binds a queue index to onRemoveAt, so invoking it removes that entry.
 */
package dev.brivanix.lazer

internal class ReorderableRemoveAction(private val onRemoveAt: (Int) -> Unit, private val index: Int) : () -> Unit {
  override fun invoke() {
    onRemoveAt(index)
  }
}
