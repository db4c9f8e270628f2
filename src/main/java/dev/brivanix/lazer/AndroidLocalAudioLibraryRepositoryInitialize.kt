package dev.brivanix.lazer

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Any read failure, even an Error, yields an empty catalog and sets issue to ScanFailed instead of
 * throwing.
 */
internal fun AndroidLocalAudioLibraryRepository.readSavedCatalog(
    issue: Ref.ObjectRef<LazerLocalLibraryIssue?>,
): AndroidLocalAudioCatalog =
    try {
        readCatalog()
    } catch (throwable: Throwable) {
        issue.element = LazerLocalLibraryIssue.ScanFailed
        Log.w("AndroidLocalLibrary", "Could not read Android local audio catalog", throwable)
        AndroidLocalAudioCatalog(roots = emptyList(), entries = emptyList())
    }
