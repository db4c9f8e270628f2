/*
 * Reports a move from index to index - 1, and always returns true.
 */
package dev.brivanix.lazer

internal class ReorderableMoveUp(private val onMove: (Int, Int) -> Unit, private val index: Int) : () -> Boolean {
  override fun invoke(): Boolean {
    onMove(index, index - 1)
    return true
  }
}
