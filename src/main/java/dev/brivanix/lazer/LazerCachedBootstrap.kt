package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

private data class LazerCachedBootstrap(
  val hasSavedSession: Boolean,
  val featuredPlaylists: List<LazerPlaylist>,
  val homeTracks: List<LazerTrack>,
  val profile: UserProfile?,
  val userPlaylists: List<LazerPlaylist>,
  val likedSongIds: Set<Long>,
)
