/*
 * Decodes the image file at the given path through the host, returning null instead of throwing
 * when decoding fails.
 */
package dev.brivanix.lazer

import androidx.compose.ui.graphics.ImageBitmap

fun LazerGatewayController.decodeBackgroundImage(path: String): ImageBitmap? = runCatching { host.decodeImageFile(path) }.getOrNull()
