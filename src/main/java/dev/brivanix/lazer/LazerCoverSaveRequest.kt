/*
 * Shows the track's cover and lets the user save it in three steps: a long press (touch or the
 * accessibility action) stores a pending request, a dialog asks for confirmation, and confirming
 * opens the system create-document picker. The picker's result callback clears both state values
 * and, if a file was chosen, passes the stored URL, the file URI and the title to the controller.
 */
package dev.brivanix.lazer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Holds the URL and title captured at the long press, so the picker callback uses these values
 * rather than the current ones.
 */
private data class LazerCoverSaveRequest(
    val url: String,
    val title: String,
)

/**
 * The track's cover on the player screen. A long press asks to save it; once that is confirmed the
 * system's create-document screen picks the file and the controller writes the cover into it.
 */
@Composable
internal fun SavableCover(controller: LazerGatewayController, track: LazerTrack, modifier: Modifier) {
    /**
     * While this is non-null, the dialog shows.
     */
    var request by remember { mutableStateOf<LazerCoverSaveRequest?>(null) }
    /**
     * Set when the picker opens, so the dialog stays hidden until the result arrives.
     */
    var choosing by remember { mutableStateOf(false) }
    val url = normalizedArtworkUrl(track.coverUrl)
    /**
     * Drops any query before checking the extension, so "a/b.PNG?s=1" counts as PNG; anything else
     * is saved as JPEG.
     */
    val png = url?.substringBefore('?')?.endsWith(".png", ignoreCase = true) == true
    val target = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(if (png) "image/png" else "image/jpeg")) { uri ->
        val asked = request
        request = null
        choosing = false
        if (uri != null && asked != null) controller.saveArtwork(asked.url, uri.toString(), asked.title)
    }
    /**
     * With no artwork URL, a long press does nothing.
     */
    val ask = { if (url != null) request = LazerCoverSaveRequest(url, track.title) }
    MobileArtwork(
        url,
        track.title,
        modifier
            .pointerInput(url) { awaitEachGesture { longPressOnly(ask) } }
            .semantics {
                contentDescription = tr("player.cover")
                // Returns true to report that the action was handled.
                onLongClick(tr("cover.save.title")) { ask(); true }
            },
        20.dp,
    )
    val asked = request ?: return
    if (choosing) return
    AlertDialog(
        onDismissRequest = { request = null },
        title = { Text(tr("cover.save.title")) },
        text = { Text(asked.title) },
        confirmButton = {
            TextButton(
                onClick = {
                    choosing = true
                    target.launch(asked.title + if (png) ".png" else ".jpg")
                },
                content = LazerAppSlots.coverSaveConfirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = { request = null }, content = LazerAppSlots.coverSaveCancelLabel) },
    )
}
