/*
 * Gives a queue row two accessibility actions, move up and move down, with translated labels. Each
 * action reports a one-step move of index through onMove.
 */
package dev.brivanix.lazer

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

internal class ReorderableSemanticsActions(private val onMove: (Int, Int) -> Unit, private val index: Int) : Function1<SemanticsPropertyReceiver, Unit> {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    // Both handlers return true, so the action is always reported as handled.
    receiver.customActions = listOf(CustomAccessibilityAction(tr("player.queue.move_up")) {
      ReorderableMoveUp(onMove, index).invoke()
    }, CustomAccessibilityAction(tr("player.queue.move_down")) {
      ReorderableMoveDown(onMove, index).invoke()
    })
  }
}
