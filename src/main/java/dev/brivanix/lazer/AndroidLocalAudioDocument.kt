package dev.brivanix.lazer

import android.provider.DocumentsContract
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidLocalAudioDocument(
    val documentId: String,
    val identity: String,
    val uri: String,
    val displayName: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val lastModifiedMillis: Long?,
) {
    /**
     * Only the SAF directory MIME type counts; a null mimeType means not a directory.
     */
    val isDirectory: Boolean
        get() = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
}
