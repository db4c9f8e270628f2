package dev.brivanix.lazer

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

// The screens. Not named LazerApp.kt: the Compose compiler would give that file a
// ComposableSingletons$LazerAppKt class of its own, which clashes with the object of that name.

/**
 * The app: the root pages under a bottom navigation bar. Leaving the composition closes the
 * controller.
 */
@Composable
internal fun LazerApp(controller: LazerGatewayController, screenHost: LazerScreenHost) {
    DisposableEffect(controller) { ControllerDisposer(controller) }
    val selectDestination = remember(controller) { LazerAppContentSelectDestination(controller) }
    MaterialTheme(colorScheme = if (controller.isDark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Until its page is written, each destination shows its name.
                    QuietState(controller.destination.label)
                }
                NavigationBar {
                    LazerRootDestination.entries.forEach { destination ->
                        NavigationBarItem(
                            selected = controller.destination == destination,
                            onClick = { selectDestination(destination) },
                            icon = { Icon(rootDestinationIcon(destination), contentDescription = null) },
                            label = { Text(destination.label) },
                        )
                    }
                }
            }
        }
    }
}

private fun rootDestinationIcon(destination: LazerRootDestination): ImageVector = when (destination) {
    LazerRootDestination.HOME -> Icons.Outlined.Home
    LazerRootDestination.SEARCH -> Icons.Outlined.Search
    LazerRootDestination.LIBRARY -> Icons.Outlined.LibraryMusic
    LazerRootDestination.ME -> Icons.Outlined.Person
}

/**
 * Quick start, long gentle settle; shared by the app's page and cover motion.
 */
internal val LazerMotionEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * Wraps a click so the tap is answered with a short haptic tick before it runs.
 */
@Composable
internal fun tapFeedback(onClick: () -> Unit): () -> Unit {
    val haptics = LocalHapticFeedback.current
    return remember(haptics, onClick) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            onClick()
        }
    }
}

/**
 * clickable with the app's tap feedback.
 */
@Composable
internal fun Modifier.tapClickable(role: Role, onClick: () -> Unit): Modifier =
    clickable(role = role, onClick = tapFeedback(onClick))

/**
 * A centred, muted message standing in for an empty or loading list.
 */
@Composable
internal fun QuietState(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A section heading, with an optional muted line under it.
 */
@Composable
internal fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Rounded artwork tile. The image at url is not loaded yet: the tile shows the title's first
 * letter as a plain placeholder.
 */
@Composable
internal fun MobileArtwork(url: String?, title: String, modifier: Modifier, cornerRadius: Dp) {
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title.take(1).uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * One track: artwork, title and artist. The current track's title takes the primary colour.
 */
@Composable
internal fun TrackRow(track: LazerTrack, isCurrent: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .tapClickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileArtwork(track.coverUrl, track.title, Modifier.size(48.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One playlist in a list: artwork, title and subtitle; a tap opens it.
 */
@Composable
internal fun PlaylistListRow(playlist: LazerPlaylist, onOpen: (LazerPlaylist) -> Unit) {
    val onClick = remember(onOpen, playlist) { PlaylistOpenAction(onOpen, playlist) }
    Row(
        Modifier
            .fillMaxWidth()
            .tapClickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileArtwork(playlist.coverUrl, playlist.title, Modifier.size(56.dp), 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(playlist.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = playlist.subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Height of one queue row; a drag moves a row in steps of it. */
internal val QueueRowHeight = 64.dp

/**
 * One queue row: its position (on the current row, a playing or paused mark), title and artist,
 * then a remove button when onRemove is given and the handle when one is given.
 */
@Composable
internal fun QueueRowBody(
    index: Int,
    track: LazerTrack,
    isCurrent: Boolean,
    isPlaying: Boolean,
    modifier: Modifier,
    onRemove: (() -> Unit)? = null,
    handle: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier.height(QueueRowHeight).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
            if (isCurrent) {
                Icon(
                    if (isPlaying) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Pause,
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(18.dp),
                )
            } else {
                Text("${index + 1}", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = if (isCurrent) colors.primary else colors.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Outlined.Close, contentDescription = tr("player.queue.remove"), tint = colors.onSurfaceVariant)
            }
        }
        handle?.invoke()
    }
}

/**
 * Ends a queue drag: the offset is rounded to whole rows and the dragged row moves that far,
 * clamped to the list. The drag state is cleared either way.
 */
internal fun finishDrag(
    onMove: (Int, Int) -> Unit,
    draggedIndex: MutableState<Int?>,
    rowHeightPx: Float,
    tracks: List<LazerTrack>,
    dragOffset: MutableFloatState,
) {
    val from = draggedIndex.value
    // A zero row height or an empty queue leaves the row where it was.
    if (from != null && rowHeightPx > 0f && tracks.isNotEmpty()) {
        val to = (from + (dragOffset.floatValue / rowHeightPx).roundToInt()).coerceIn(0, tracks.lastIndex)
        if (to != from) onMove(from, to)
    }
    draggedIndex.value = null
    dragOffset.floatValue = 0f
}

/**
 * Stops the lyrics sheet following playback so a drag can scroll it by hand.
 */
internal fun holdSheetForSelection(
    lyricLineMotion: LyricLineMotionField,
    followPlayback: MutableState<Boolean>,
    currentActiveIndex: State<Int>,
    currentMaxScroll: State<Float>,
    lyricScroll: MutableFloatState,
    isDragging: MutableState<Boolean>,
    flingVelocity: MutableFloatState,
    manualAtMillis: MutableLongState,
) {
    TODO("lyrics sheet: issue 7")
}

/**
 * Copies the text of the selected lines, one per line, then clears the selection. Rows without a
 * line are skipped; with nothing to copy the tap goes unanswered.
 */
internal fun copySelectedLyrics(
    displayLines: List<TimedLyricLine?>,
    selection: LazerLyricSelection,
    selectionScope: CoroutineScope,
    clipboard: Clipboard,
    answerTap: () -> Unit,
) {
    val text = selection.state.rows.mapNotNull { displayLines.getOrNull(it)?.text }.joinToString("\n")
    selection.state = LazerLyricSelectionState()
    if (text.isEmpty()) return
    answerTap()
    selectionScope.launch { copyTextToClipboard(clipboard, text, tr("lyrics.copy")) }
}

/**
 * Saves the edited equalizer, then closes the editor.
 */
internal fun finishEditing(
    controller: LazerGatewayController,
    onDismiss: () -> Unit,
    draft: MutableState<LazerEqualizerState>,
) {
    controller.updateEqualizer(draft.value)
    onDismiss()
}

/**
 * Acts on a scanned code: a listen-together invite or a login QR.
 */
internal fun handleScanned(
    controller: LazerGatewayController,
    rootMessage: MutableState<String>,
    pendingQrAuthorizationUrl: MutableState<String>,
    value: String,
) {
    TODO("scanning: issue 7")
}
