/*
 * Single stateless instance that maps a playlist to its id.
 */
package dev.brivanix.lazer

internal object PlaylistIdGetter : (LazerPlaylist) -> Long {
    override fun invoke(playlist: LazerPlaylist): Long = playlist.id
}
