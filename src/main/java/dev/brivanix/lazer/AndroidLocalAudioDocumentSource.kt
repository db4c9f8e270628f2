package dev.brivanix.lazer

import android.net.Uri

internal interface AndroidLocalAudioDocumentSource {
    /**
     * The result is nullable, so callers must handle a missing tree root.
     */
    fun queryTreeRoot(treeUri: Uri): AndroidLocalAudioDocument?

    fun forEachChild(
        treeUri: Uri,
        parentDocumentId: String,
        consume: (AndroidLocalAudioDocument) -> Unit,
    )
}
