package dev.brivanix.lazer

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.ktor.util.date.getTimeMillis

import kotlin.math.abs

/**
 * Vertical drags on the lyrics viewport. A drag that starts shortly after a selection was armed extends
 * that selection across the rows it passes; any other drag scrolls the sheet and tracks the fling velocity.
 */
internal class LyricsDragHandler(
    private val selection: LazerLyricSelection,
    private val isExtendingSelection: MutableState<Boolean>,
    private val lyricLineMotion: LyricLineMotionField,
    private val followPlayback: MutableState<Boolean>,
    private val currentActiveIndex: State<Int>,
    private val currentMaxScroll: State<Float>,
    private val lyricScroll: MutableFloatState,
    private val isDragging: MutableState<Boolean>,
    private val flingVelocity: MutableFloatState,
    private val manualAtMillis: MutableLongState,
    private val lastDragNanos: MutableLongState,
    private val currentLineCentersPx: State<FloatArray>,
    private val currentSelectionKeys: State<List<String>>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Index of the row whose centre is closest to y, if that row can be selected
        fun rowNearestTo(y: Float): Int? {
            val centers = currentLineCentersPx.value
            if (centers.isEmpty()) return null
            val halfHeight = size.height * 0.5f
            var nearest = 0
            var nearestDistance = Float.MAX_VALUE
            for (i in centers.indices) {
                // The row's centre plus half the viewport height minus the scroll gives its
                // on-screen y. For example, centre 400, height 1000 and scroll 300 give 600.
                val distance = abs(centers[i] + halfHeight - lyricScroll.floatValue - y)
                if (distance < nearestDistance) {
                    nearest = i
                    nearestDistance = distance
                }
            }
            // Only the single nearest row is tried. If it has no selection key, the result is null
            // rather than the next nearest row.
            return nearest.takeIf { currentSelectionKeys.value.getOrNull(it) != null }
        }

        detectVerticalDragGestures(
            onDragStart = {
                // A drag starting soon after the selection was armed extends it
                if (selection.state.isActive && getTimeMillis() - selection.dragArmedAt < 900) {
                    isExtendingSelection.value = true
                } else {
                    holdSheetForSelection(
                        lyricLineMotion, followPlayback, currentActiveIndex,
                        currentMaxScroll, lyricScroll, isDragging, flingVelocity,
                        manualAtMillis,
                    )
                    isDragging.value = true
                    // Zero means there is no previous sample, so the first move of this drag sets
                    // a baseline instead of measuring against the last drag.
                    lastDragNanos.longValue = 0L
                }
            },
            onDragEnd = {
                isDragging.value = false
                isExtendingSelection.value = false
                manualAtMillis.longValue = getTimeMillis()
            },
            onDragCancel = {
                isDragging.value = false
                isExtendingSelection.value = false
                flingVelocity.floatValue = 0f
                manualAtMillis.longValue = getTimeMillis()
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                if (isExtendingSelection.value) {
                    // Extend the selection to the row under the finger
                    val target = rowNearestTo(change.position.y)
                    if (target != null) {
                        // A null target leaves the selection as it was, so passing over an
                        // unselectable row does not shrink it.
                        selection.state = selection.state.extendTo(
                            currentSelectionKeys.value, target
                        )
                    }
                } else {
                    // Velocity for the fling at release, in scroll px per second, measured on the
                    // event's clock
                    val eventNanos = change.uptimeMillis * 1_000_000L
                    if (lastDragNanos.longValue != 0L) {
                        // Dragging up (a negative amount) scrolls forward and gives a positive
                        // velocity; for example, −20 px over 16 ms is 1250 px/s. The 1 ms floor
                        // avoids dividing by zero when timestamps are equal.
                        val instant = -dragAmount /
                                ((eventNanos - lastDragNanos.longValue) / 1_000_000_000f)
                                    .coerceAtLeast(0.001f)
                        // Low-pass the velocity samples
                        flingVelocity.floatValue =
                            flingVelocity.floatValue * 0.65f + instant * 0.35f
                    }
                    lastDragNanos.longValue = eventNanos
                    manualAtMillis.longValue = getTimeMillis()
                    // Clamped to 0 through the max scroll, so dragging past either end stops
                    // there.
                    lyricScroll.floatValue =
                        (lyricScroll.floatValue - dragAmount)
                            .coerceIn(0f, currentMaxScroll.value)
                }
            },
        )
    }
}
