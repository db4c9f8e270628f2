package dev.brivanix.lazer

/** Clears the cached playlist data and returns how many entries were removed. */
internal class ClearPlaylistCacheAction(private val controller: LazerGatewayController) {
    /**
     * Only the cache is cleared; the controller's in-memory lists are untouched.
     */
    fun run(): Int = controller.cache.clearPlaylistData()
}
