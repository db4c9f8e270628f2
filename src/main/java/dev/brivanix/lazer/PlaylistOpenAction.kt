/*
 * Binds one playlist to the open callback, so invoking it calls onOpen(playlist).
 */
package dev.brivanix.lazer

internal class PlaylistOpenAction(
  private val onOpen: (LazerPlaylist) -> Unit,
  private val playlist: LazerPlaylist
) : () -> Unit {
  override fun invoke() {
    onOpen(playlist)
  }
}
