/*
 * Copies a request's text to the clipboard under its translated title, then sets the shared root
 * message to the translated copy-done text.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard

private suspend fun copyRequestToClipboard(
    clipboard: Clipboard,
    request: LazerCopyTextRequest,
    rootMessage: MutableState<String>,
) {
    copyTextToClipboard(clipboard, request.value, tr(request.titleKey))
    // Set only after the suspend copy returns, so a copy that throws leaves the message as it was.
    rootMessage.value = tr("song.copy.done")
}

/** The copy of a song-info request, for the player in LazerPlayerScreens.kt. */
internal suspend fun copySongInfoToClipboard(
    clipboard: Clipboard,
    request: LazerCopyTextRequest,
    rootMessage: MutableState<String>,
) = copyRequestToClipboard(clipboard, request, rootMessage)
