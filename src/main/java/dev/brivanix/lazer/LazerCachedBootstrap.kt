/*
 * Bundles a saved-session flag, featured playlists, home tracks, an optional profile, user
 * playlists and liked song ids.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.UserProfile

internal data class LazerCachedBootstrap(
  val hasSavedSession: Boolean,
  val featuredPlaylists: List<LazerPlaylist>,
  val homeTracks: List<LazerTrack>,
  val profile: UserProfile?,
  val userPlaylists: List<LazerPlaylist>,
  val likedSongIds: Set<Long>,
)
