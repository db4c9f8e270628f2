/*
 * Blocks touches to content behind hiding pages by catching each press on the Initial pass, before
 * children see it.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.behindPagesHideDrag(hideProgress: () -> Float) {
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // With no hide progress the press is left alone for other handlers.
    if (hideProgress() <= 0f) return
    // Consume the press and wait until every pointer has been released.
    first.consume()
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.none { it.pressed }) break
    }
}
