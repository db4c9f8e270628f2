package dev.brivanix.lazer

/**
 * Selects a playlist's id, for use where a key or identity per playlist is needed.
 */
internal object PlaylistIdGetter : Function1<LazerPlaylist, Long> {
  override fun invoke(playlist: LazerPlaylist) = playlist.id
}
