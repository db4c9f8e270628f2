/*
 * Draws a thin seek bar and turns one pointer's press and drag into seek fractions clamped to
 * 0..1. ThinSeekBar's callbacks hold the dragged fraction, which replaces the passed fraction and
 * thickens the line, and they track tenths for haptic ticks. On release the last fraction goes to
 * onSeek and the drag state resets.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

/**
 * The callbacks are read through State so that the pointerInput block, keyed on Unit and never
 * restarted, still calls the latest lambdas after recomposition.
 */
private suspend fun AwaitPointerEventScope.thinSeekBarDrag(
    latestSeek: State<(Float) -> Unit>,
    latestDetent: State<(Float) -> Unit>,
    latestFinished: State<() -> Unit>,
    latestLanded: State<() -> Unit>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // A width of at least 1 avoids division by zero before layout; for example, x 150 on width 300
    // gives 0.5.
    val width = size.width.coerceAtLeast(1)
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
        // The lift position is reported before the loop ends, so the final fraction is where the
        // finger left.
        if (!change.pressed) break
        event = awaitPointerEvent()
    }
    // Finished must run before landed, because landed clears dragged, which finished passes to
    // onSeek.
    latestFinished.value()
    latestLanded.value()
}

/**
 * A thin seek bar: a line filled to fraction. A touch or drag on it moves the fill with the finger,
 * ticking at each tenth when haptics are on, and the release seeks there: onSeek gets the fraction.
 */
@Composable
internal fun ThinSeekBar(fraction: Float, haptics: Boolean, label: String, onSeek: (Float) -> Unit) {
    val feedback = LocalHapticFeedback.current
    var dragged by remember { mutableStateOf<Float?>(null) }
    // Holds the last tenth step, or -1 outside a drag, so the first report sets a step without
    // ticking.
    var detent by remember { mutableIntStateOf(-1) }
    val latestSeek = rememberUpdatedState<(Float) -> Unit> { dragged = it }
    // The step is the tenth index: 0.37 gives 3, and a move to 0.41 gives 4, which differs, so one
    // tick plays; 1.0 gets its own step, 10.
    val latestDetent = rememberUpdatedState<(Float) -> Unit> { value ->
        val step = (value * 10).toInt()
        if (haptics && detent >= 0 && step != detent) feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
        detent = step
    }
    val latestFinished = rememberUpdatedState<() -> Unit> { dragged?.let(onSeek) }
    // Clearing dragged makes the bar show the fraction argument again on a thin line.
    val latestLanded = rememberUpdatedState<() -> Unit> {
        dragged = null
        detent = -1
        if (haptics) feedback.performHapticFeedback(HapticFeedbackType.GestureEnd)
    }
    val shown = dragged ?: fraction
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
    val fill = MaterialTheme.colorScheme.primary
    val thick = dragged != null
    Box(
        Modifier.fillMaxWidth().height(28.dp)
            .pointerInput(Unit) { awaitEachGesture { thinSeekBarDrag(latestSeek, latestDetent, latestFinished, latestLanded) } }
            .semantics {
                contentDescription = label
                progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f)
                // Setting progress directly clamps to 0..1 and seeks at once, bypassing the drag
                // state; returning true reports the action handled.
                setProgress { value -> onSeek(value.coerceIn(0f, 1f)); true }
            }
            .drawBehind {
                val y = size.height / 2
                val width = (if (thick) 6 else 3).dp.toPx()
                drawLine(track, Offset(0f, y), Offset(size.width, y), width, StrokeCap.Round)
                drawLine(fill, Offset(0f, y), Offset(size.width * shown, y), width, StrokeCap.Round)
            },
    )
}
