/*
 * Draws one playlist tile in a lazy strip: a 158 dp clickable column with square artwork, a
 * two-line title and a one-line subtitle. The lazy list calls invoke with an index, which selects
 * the playlist from items, and a tap runs the remembered open action through tapFeedback.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

public class PlaylistStripItemContent(
  private val items: List<LazerPlaylist>,
  private val tileShape: RoundedCornerShape,
  private val tileRipple: IndicationNodeFactory,
  private val onOpen: (LazerPlaylist) -> Unit
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val playlist = items[index]
    // The remember keys are onOpen and playlist, so the same action object is kept across
    // recompositions until either one changes.
    val onClick = remember(onOpen, playlist) { PlaylistOpenAction(onOpen, playlist) }
    // The clip comes before clickable so the ripple stays inside the rounded tile shape.
    Column(Modifier.width(158.dp).clip(tileShape).clickable(null, tileRipple, role = Role.Button, onClick = tapFeedback(onClick)).padding(bottom = 4.dp), Arrangement.Top, Alignment.Start) {
      MobileArtwork(playlist.coverUrl, playlist.title, Modifier.size(158.dp), 18.dp)
      Spacer(Modifier.height(10.dp))
      // minLines = 2 reserves two lines even for a short title, so the subtitles line up across
      // the tiles.
      Text(playlist.title, style = MaterialTheme.typography.titleSmall, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
      Text(playlist.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
  }
}
