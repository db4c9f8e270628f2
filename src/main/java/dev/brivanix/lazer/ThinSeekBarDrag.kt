package dev.brivanix.lazer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.thinSeekBarDrag(
    latestSeek: State<(Float) -> Unit>,
    latestDetent: State<(Float) -> Unit>,
    latestFinished: State<() -> Unit>,
    latestLanded: State<() -> Unit>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // Width is floored at 1 so a zero-width bar cannot divide by zero.
    val width = size.width.coerceAtLeast(1)
    // For example, x=150 on width 300 gives 0.5; touches beyond either edge clamp.
    val startFraction = (first.position.x / width).coerceIn(0f, 1f)
    latestSeek.value(startFraction)
    latestDetent.value(startFraction)
    first.consume()
    var event = awaitPointerEvent()
    // Follow the first pointer until it is lifted or disappears from the event.
    while (true) {
        val change = event.changes.firstOrNull { it.id == first.id } ?: break
        val fraction = (change.position.x / width).coerceIn(0f, 1f)
        latestSeek.value(fraction)
        latestDetent.value(fraction)
        change.consume()
        if (!change.pressed) break
        event = awaitPointerEvent()
    }
    // Runs once whether the pointer was lifted or dropped from the event.
    latestFinished.value()
    latestLanded.value()
}
