/*
 * Copies text to a Compose clipboard as a plain-text clip carrying the given label.
 */
package dev.brivanix.lazer

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

suspend fun copyTextToClipboard(clipboard: Clipboard, text: String, label: String) {
  clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, text)))
}
