package dev.brivanix.lazer

/**
 * Stateless, so this single object can be shared by every caller.
 */
private object PlaylistIdGetter : (LazerPlaylist) -> Long {
    override fun invoke(playlist: LazerPlaylist): Long = playlist.id
}
