/*
 * Copies an image into the fixed background file through the host, logging any failure and then
 * returning null.
 */
package dev.brivanix.lazer

fun LazerGatewayController.storeBackgroundImage(sourcePath: String): String? = runCatching {
    host.importImageFile(sourcePath, LazerGatewayController.BACKGROUND_IMAGE_FILE)
}.onFailure { failure ->
    host.log("background load failed", failure)
}.getOrNull()
