package dev.brivanix.lazer

/** Clears the platform song cache; a failure counts as nothing removed. */
internal class ClearSongCacheAction(private val controller: LazerGatewayController) {
    /**
     * Any exception from the host gives 0, not only expected ones.
     */
    fun run(): Int = runCatching { controller.host.clearPlatformCache() }.getOrDefault(0)
}
