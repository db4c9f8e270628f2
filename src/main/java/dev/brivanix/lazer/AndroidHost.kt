/*
 * Carries out the app's platform tasks on Android: decoding images, copying picked images into
 * private storage, downloading over HTTP, writing to exported files, clearing the cache,
 * publishing lyrics and logging. saveRemoteFile fetches its bytes through downloadFile before
 * writing them out. importImageFile returns a path that deleteImportedImage later takes back.
 */
package dev.brivanix.lazer

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

class AndroidHost(private val context: Context) : LazerPlatformHost {
    override fun decodeImageFile(path: String): ImageBitmap? = BitmapFactory.decodeFile(path)?.asImageBitmap()

    override fun decodeImageBytes(bytes: ByteArray): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

    /**
     * Writes to filesDir under the given name and overwrites any file already there. Returns null
     * when the resolver gives no input stream.
     */
    override fun importImageFile(source: String, name: String): String? {
        val target = File(context.filesDir, name)
        context.contentResolver.openInputStream(Uri.parse(source))?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: return null
        return target.absolutePath
    }

    override fun deleteImportedImage(path: String) {
        File(path).delete()
    }

    override suspend fun saveRemoteFile(url: String, target: String): Boolean {
        val bytes = downloadFile(url) ?: return false
        // Mode "wt" truncates the target, so a shorter download leaves no old bytes at the end.
        context.contentResolver.openOutputStream(Uri.parse(target), "wt")?.use { output ->
            output.write(bytes)
        } ?: return false
        return true
    }

    override fun deleteExportedFile(target: String) {
        // runCatching drops any exception from the resolver, so a failed delete goes unreported.
        runCatching { context.contentResolver.delete(Uri.parse(target), null, null) }
    }

    override suspend fun downloadFile(url: String): ByteArray? {
        val connection = URL(url).openConnection().apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "Lazer/1.2")
        }
        return connection.getInputStream().use(InputStream::readBytes)
    }

    /**
     * Counts only top-level entries whose recursive delete fully succeeds, so three entries with
     * one that fails to delete give 2.
     */
    override fun clearPlatformCache(): Int {
        var removed = 0
        context.cacheDir.listFiles().orEmpty().forEach { file ->
            if (file.deleteRecursively()) removed += 1
        }
        return removed
    }

    override fun publishLyrics(trackId: Long, lines: List<TimedLyricLine>) {
        SuperLyricPublisher.updateLyrics(trackId, lines)
    }

    override fun log(message: String, error: Throwable) {
        Log.w("LazerGatewayController", message, error)
    }
}
