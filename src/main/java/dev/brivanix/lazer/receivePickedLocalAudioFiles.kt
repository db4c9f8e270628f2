/*
 * Reads the files the system picker returned on the activity's lifecycle scope, off the main
 * thread. It reports to the callback how many were read, how many were unsupported and how many
 * failed.
 */
package dev.brivanix.lazer

import android.net.Uri

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun AndroidScreenHost.readPickedLocalAudioFiles(
    uris: List<Uri>,
    callback: ((LazerLocalAudioPickerResult) -> Unit)?,
) {
    // failed is changed only inside the one sequential mapNotNull, so no two threads touch it. For
    // example, 5 uris with 3 read, 1 null and 1 thrown report 5-3-1 = 1 unsupported.
    var failed = 0
    val files =
        withContext(Dispatchers.IO) {
            // Uris that throw or read as null are dropped, not fatal.
            uris.mapNotNull { uri -> runCatching { readAndroidLocalAudioFile(activity, uri) }.onFailure { failed++ }.getOrNull() }
        }
    // Uris read as null are unsupported, those that threw failed.
    callback?.invoke(LazerLocalAudioPickerResult(files, uris.size - files.size - failed, failed))
}

/** Reads what the system file picker returned; an empty pick (cancelled) reports nothing. */
internal fun AndroidScreenHost.receivePickedLocalAudioFiles(
    uris: List<Uri>,
    callback: ((LazerLocalAudioPickerResult) -> Unit)?,
) {
    if (uris.isEmpty()) return
    // lifecycleScope is cancelled when the activity is destroyed, and a cancelled read never calls
    // the callback.
    activity.lifecycleScope.launch { readPickedLocalAudioFiles(uris, callback) }
}
