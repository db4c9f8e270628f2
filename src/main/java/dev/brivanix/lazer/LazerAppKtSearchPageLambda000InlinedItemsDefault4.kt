package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class LazerAppKtSearchPageLambda000InlinedItemsDefault4(
  private val items: List<LazerTrack>,
  private val currentId: Long?,
  private val onPlay: (LazerTrack) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  @Composable
  @Suppress("NAME_SHADOWING")
  override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // The change bits are filled in only when the caller left them unset. When scope and index are
    // both unchanged, the row is skipped.
    var `$changed` = `$changed`
    if ((`$changed` and 0b0110) == 0) `$changed` = `$changed` or
        if (`$composer`.changed(`$this$items`)) 0b0100 else 0b0010
    if ((`$changed` and 0b00110000) == 0) `$changed` = `$changed` or
        if (`$composer`.changed(index)) 0b00100000 else 0b00010000
    if (`$composer`.shouldExecute((`$changed` and 0b10010010) != 0b00010010, `$changed` and 0b0001)) {
      val track = items[index]
      // A null currentId marks no row as current. Otherwise the row whose id matches is
      // highlighted.
      val isCurrent = if (currentId == null) false else track.id == currentId
      TrackRow(track, isCurrent, onClick = { onPlay(track) })
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
