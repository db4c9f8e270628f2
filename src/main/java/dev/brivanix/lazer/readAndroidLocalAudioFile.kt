package dev.brivanix.lazer

import android.content.Context
import android.net.Uri

/**
 * Reads the tags of one audio file; null when the file is not audio this player can read.
 */
internal fun readAndroidLocalAudioFile(
    context: Context,
    uri: Uri,
): LazerPickedAudioFile? = TODO("local library: issue 8")
