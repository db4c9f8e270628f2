/*
 * Draws one play-queue row and lets it be reordered by dragging its handle or through two
 * accessibility actions. During a drag the dragged row follows dragOffsetDelegate, and the rows
 * between it and target slide one row height to make room. On release the pixel offset becomes
 * whole rows, is clamped to the queue, and goes to onMove only if the index changes.
 * draggedIndexDelegate and dragOffsetDelegate are shared by all rows: the handle's gesture writes
 * them, and both return to null and 0 when a drag ends or is cancelled.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/**
 * Renders the queue row at index i. The drag state is read once, at construction, so offsets
 * reflect the dragged and target values captured for this pass.
 */
internal class ReorderableQueueListItemContent(
  private val items: List<LazerTrack>,
  private val dragged: Int?,
  private val target: Int?,
  private val rowHeightPx: Float,
  private val dragOffsetDelegate: MutableFloatState,
  private val currentIndex: Int,
  private val onPlayAt: (Int) -> Unit,
  private val onMove: (Int, Int) -> Unit,
  private val isPlaying: Boolean,
  private val onRemoveAt: (Int) -> Unit,
  private val tracks: List<LazerTrack>,
  private val draggedIndexDelegate: MutableState<Int?>,
  private val colors: ColorScheme,
) {
  /**
   * dragOffsetDelegate is read during composition, so offset changes recompose the rows, while
   * dragged and target stay fixed until a new instance is built.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    // The track comes from items, while the drop clamp below uses tracks.lastIndex.
    val track = items[i]
    // Only the row whose index equals dragged gets zIndex 1 and the raw offset.
    val isDragged = dragged == i
    // Rows between the dragged row and its drop target shift by one row height to make room.
    val offsetPx = run {
          // With no drag in progress every row keeps offset 0.
          val d = dragged ?: return@run 0f
          // The dragged row follows the raw pixel offset rather than whole rows.
          if (isDragged) return@run dragOffsetDelegate.floatValue
          // Dragging row 2 down to target 5 shifts rows 3..5 up by one row height to fill the
          // gap.
          if (target != null && d < target) {
              val t = target
              // With rowHeightPx 60, each of those rows draws 60 px higher.
              if (i in (d + 1)..t) return@run -rowHeightPx
          }
          // Dragging row 5 up to target 2 shifts rows 2..4 down by one row height.
          if (target != null && d > target) {
              val t = target
              // The range stops before d, since the dragged row already returned its own offset.
              if (i in t..<d) return@run rowHeightPx
          }
          // Also reached when target is null or equals the dragged index, so no row shifts.
          0f
      }
    // zIndex 1 keeps the dragged row drawn above the rows it passes over.
    val rowModifier = Modifier
      .fillMaxWidth()
      .height(QueueRowHeight)
      .zIndex(if (isDragged) 1f else 0f)
      .graphicsLayer {
          // translationY moves only the drawing, so the list's layout stays fixed during a drag.
          translationY = offsetPx
      }
    Box(
      modifier = rowModifier,
      contentAlignment = Alignment.TopStart,
    ) {
      // Tapping plays index i, onRemove removes it, and the trailing lambda supplies the drag
      // handle.
      QueueRowBody(
        index = i,
        track = track,
        isCurrent = i == currentIndex,
        isPlaying = isPlaying,
        modifier = Modifier.fillMaxWidth()
          .tapClickable(
            role = Role.Button,
            onClick = { onPlayAt(i) }
          )
          .semantics(
            properties = {
                    customActions = listOf(
                        CustomAccessibilityAction("Move up") {
                            // Each action hands onMove the row and its neighbour index.
                            onMove(i, i - 1)
                            // Returning true reports the action as handled.
                            true
                        },
                        CustomAccessibilityAction("Move down") {
                            onMove(i, i + 1)
                            true
                        },
                    )
                }
          ),
        onRemove = { onRemoveAt(i) },
      ) {
        // The pointerInput key includes tracks.size, so the gesture restarts and reads a fresh
        // lastIndex when the queue length changes.
        Icon(
          imageVector = Icons.Default.Menu,
          contentDescription = null,
          tint = colors.onSurfaceVariant,
          modifier = Modifier.pointerInput(i, tracks.size) {
            // On release, the offset is rounded to whole rows. With 130 px over 60 px rows, 2.17
            // rounds to 2, so row 3 moves to 5, clamped to the list bounds.
            detectVerticalDragGestures(
              onDragStart = {
                draggedIndexDelegate.value = i
                dragOffsetDelegate.floatValue = 0f
              },
              onDragEnd = {
                val steps = if (rowHeightPx > 0f) {
                  (dragOffsetDelegate.floatValue / rowHeightPx).roundToInt()
                } else {
                  // A zero row height would make the division meaningless, so the row stays put.
                  0
                }
                val to = (i + steps).coerceIn(0, tracks.lastIndex)
                if (to != i) onMove(i, to)
                draggedIndexDelegate.value = null
                dragOffsetDelegate.floatValue = 0f
              },
              onDragCancel = {
                draggedIndexDelegate.value = null
                dragOffsetDelegate.floatValue = 0f
              },
            ) { change, amount ->
              change.consume()
              // The offset accumulates in pixels and is only converted to rows when the drag
              // ends.
              dragOffsetDelegate.floatValue += amount
            }
          },
        )
      }
    }
  }
}
