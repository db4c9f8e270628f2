package dev.brivanix.lazer

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun AndroidScreenHost.pickLocalAudioFiles(
    uris: List<Uri>,
    callback: ((LazerLocalAudioPickerResult) -> Unit)?,
) {
    val files =
        withContext(Dispatchers.IO) {
            // Uris that throw or read as null are dropped, not fatal.
            uris.mapNotNull { uri -> runCatching { readAndroidLocalAudioFile(activity, uri) }.getOrNull() }
        }
    // Second value counts how many uris were dropped.
    callback?.invoke(LazerLocalAudioPickerResult(files, (uris.size - files.size).coerceAtLeast(0)))
}
