/*
 * Adapts an HttpURLConnection to a (name, value) callback; each call sets one request header.
 */
package dev.brivanix.lazer

import java.net.HttpURLConnection

private class DownloadArtworkHeaderSetter(
    private val connection: HttpURLConnection,
) : (String, String) -> Unit {
    override fun invoke(name: String, value: String) {
        connection.setRequestProperty(name, value)
    }
}
