package dev.brivanix.lazer

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Embedded cover art saved as files named by their SHA-256, so one picture is stored once.
 */
internal object AndroidLocalArtworkStore {
    private const val DIRECTORY = "local_artwork"

    /** Returns the file URI of the stored picture. */
    @Throws(IOException::class)
    fun persist(context: Context, bytes: ByteArray): String {
        val name = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val directory = File(context.filesDir, DIRECTORY).apply { mkdirs() }
        val file = File(directory, name)
        if (!file.isFile) {
            val atomicFile = AtomicFile(file)
            val stream = atomicFile.startWrite()
            try {
                stream.write(bytes)
                atomicFile.finishWrite(stream)
            } catch (error: IOException) {
                atomicFile.failWrite(stream)
                throw error
            }
        }
        return Uri.fromFile(file).toString()
    }
}

internal fun persistAndroidEmbeddedArtwork(context: Context, bytes: ByteArray): String =
    AndroidLocalArtworkStore.persist(context, bytes)
