package dev.brivanix.lazer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Awaits one long-press and consumes every pointer until release.
 */
internal suspend fun AwaitPointerEventScope.longPressOnly(onLongPress: () -> Unit) {
    // requireUnconsumed = false lets a down already consumed by a child still start the
    // long-press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returns null when the pointer lifts or moves away before the timeout, so nothing fires.
    awaitLongPressOrCancellation(down.id) ?: return
    onLongPress()

    // Consume the completed long-press sequence until no pointer is pressed any more.
    while (true) {
        val event = awaitPointerEvent()
        val anyPressed = event.changes.any { change -> change.pressed }
        event.changes.forEach { change -> change.consume() }
        // The final up event is consumed as well before returning.
        if (!anyPressed) return
    }
}
