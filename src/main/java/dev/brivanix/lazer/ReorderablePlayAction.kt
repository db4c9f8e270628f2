/*
 * Binds a queue index to onPlayAt, so invoking it plays that entry.
 */
package dev.brivanix.lazer

internal class ReorderablePlayAction(private val onPlayAt: (Int) -> Unit, private val index: Int) : () -> Unit {
  override fun invoke() {
    onPlayAt(index)
  }
}
