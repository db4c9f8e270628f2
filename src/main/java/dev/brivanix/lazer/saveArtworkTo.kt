/*
 * Saves a remote image through the host as an exported file and reports success as a Boolean.
 */
package dev.brivanix.lazer

suspend fun LazerGatewayController.saveArtworkTo(url: String, fileName: String): Boolean = runCatching {
    // A false result deletes the exported file; exceptions also return false.
    host.saveRemoteFile(url, fileName).also { saved -> if (!saved) host.deleteExportedFile(fileName) }
}.getOrDefault(false)
