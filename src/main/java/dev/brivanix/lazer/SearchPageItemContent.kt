/*
 * Draws one row of the search results. Given a list index, it takes that track from items and
 * works out whether it is the current one. It then gives TrackRow a SearchPageTrackPlay as its
 * click handler. An index outside items throws.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SearchPageItemContent(
  private val items: List<LazerTrack>,
  private val currentId: Long?,
  private val onPlay: (LazerTrack) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val track = items[index]
    // A null currentId marks no row as current. Otherwise the row whose id matches is
    // highlighted.
    val isCurrent = if (currentId == null) false else track.id == currentId
    // Keyed on onPlay and track, so recomposition reuses the same handler.
    val play = remember(onPlay, track) { SearchPageTrackPlay(onPlay, track) }
    TrackRow(track, isCurrent, onClick = play)
  }
}
