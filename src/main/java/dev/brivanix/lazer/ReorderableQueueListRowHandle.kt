/*
 * Builds one queue row with a drag handle. A long press on the handle records the row's index in
 * draggedIndex and adds up vertical movement in dragOffset. When the drag ends or is cancelled,
 * finishDrag gets onMove, the row height and the list. The row reads draggedIndex to decide
 * whether it is lifted, then lays out its body, tap, semantics and remove actions around the
 * handle.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.zIndex

/**
 * The handle only writes the drag state. The row decides from draggedIndex whether it is lifted.
 */
@Composable
private fun ReorderableQueueListRowHandle(
  tracks: List<LazerTrack>,
  index: Int,
  rowHeightPx: Float,
  onMove: (Int, Int) -> Unit,
  draggedIndex: MutableState<Int?>,
  dragOffset: MutableFloatState,
  colors: ColorScheme,
) {
  // The 40 dp box gives a touch target larger than the 18 dp icon inside it.
  Box(
    modifier =
      Modifier
        .size(40.dp)
        .pointerInput(index, tracks) {
          // Keying pointerInput on index and tracks restarts the detector when either changes, so
          // the callbacks never keep a stale index or list. The offset is reset at start, so it
          // counts from this drag only. For example, moves of 10 and then -4 px leave 6.
          detectDragGesturesAfterLongPress(
            onDragStart = {
              draggedIndex.value = index
              dragOffset.floatValue = 0f
            },
            onDragEnd = {
              finishDrag(onMove, draggedIndex, rowHeightPx, tracks, dragOffset)
            },
            onDragCancel = {
              finishDrag(onMove, draggedIndex, rowHeightPx, tracks, dragOffset)
            },
            onDrag = { change, dragAmount ->
              change.consume()
              // Rows are stacked vertically, so only the vertical movement counts.
              dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
            },
          )
        }
        .semantics(mergeDescendants = false) { contentDescription = tr("player.queue.drag") },
    contentAlignment = Alignment.Center,
  ) {
    // The icon has no description of its own, because the box's semantics already carry the
    // translated drag label.
    Icon(
      Icons.Outlined.DragHandle,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = colors.onSurfaceVariant,
    )
  }
}

/**
 * A queue row lifted by a long press on its handle: it is drawn translation below its place, on top
 * and with a shadow while dragged. A tap plays it, the cross removes it, and move up and down are
 * accessibility actions named in the app's language.
 */
@Composable
internal fun ReorderableQueueListRow(
  tracks: List<LazerTrack>,
  index: Int,
  currentIndex: Int,
  isPlaying: Boolean,
  translation: Float,
  rowHeightPx: Float,
  onPlayAt: (Int) -> Unit,
  onRemoveAt: (Int) -> Unit,
  onMove: (Int, Int) -> Unit,
  draggedIndex: MutableState<Int?>,
  dragOffset: MutableFloatState,
  colors: ColorScheme,
) {
  // Only the row whose index was stored at drag start is lifted. While draggedIndex is null, no
  // row is.
  val lifted = draggedIndex.value == index
  // The lifted row gets zIndex 1 so it draws over siblings at 0. The layer style is built from the
  // translation and the lifted flag.
  Box(Modifier.fillMaxWidth().zIndex(if (lifted) 1f else 0f).graphicsLayer(ReorderableQueueLayerStyle(translation, lifted))) {
    // The tap, the move actions and the remove action each capture this row's index.
    QueueRowBody(
      index = index,
      track = tracks[index],
      isCurrent = index == currentIndex,
      isPlaying = isPlaying,
      modifier = Modifier.fillMaxWidth()
        .background(colors.surface)
        .tapClickable(Role.Button, ReorderablePlayAction(onPlayAt, index))
        .semantics(properties = ReorderableSemanticsActions(onMove, index)),
      onRemove = ReorderableRemoveAction(onRemoveAt, index),
    ) {
      // The handle goes into the body's trailing content slot and receives the same drag state
      // objects this row was given.
      ReorderableQueueListRowHandle(tracks, index, rowHeightPx, onMove, draggedIndex, dragOffset, colors)
    }
  }
}
