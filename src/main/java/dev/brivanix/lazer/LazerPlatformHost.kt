/*
 * Declares the platform services the shared code calls. Only defaultsToExclusiveAudio has a
 * default, so an implementation must provide every other member.
 */
package dev.brivanix.lazer

import androidx.compose.ui.graphics.ImageBitmap

/**
 * What the shared code asks of the platform: images, files, downloads, lyrics publishing, logs.
 */
interface LazerPlatformHost {
    /** Whether exclusive audio starts switched on before the user chooses. */
    val defaultsToExclusiveAudio: Boolean
        get() = false

    /**
     * A null result means no image came out of the path or bytes.
     */
    fun decodeImageFile(path: String): ImageBitmap?
    fun decodeImageBytes(bytes: ByteArray): ImageBitmap?

    /** Copies source into the app's files under name; null when the source can't be read. */
    fun importImageFile(source: String, name: String): String?
    fun deleteImportedImage(path: String)
    /**
     * These two suspend, so callers need a coroutine.
     */
    suspend fun saveRemoteFile(url: String, target: String): Boolean
    fun deleteExportedFile(target: String)
    suspend fun downloadFile(url: String): ByteArray?

    /** Deletes the platform's cached files and returns how many entries went. */
    fun clearPlatformCache(): Int
    fun publishLyrics(trackId: Long, lines: List<TimedLyricLine>)
    fun log(message: String, error: Throwable)
}
