package dev.brivanix.lazer

/** Cached signed-in library state. */
internal data class LazerCachedSignedInContent(
  val userPlaylists: List<LazerPlaylist>,
  val likedSongIds: Set<Long>,
)
