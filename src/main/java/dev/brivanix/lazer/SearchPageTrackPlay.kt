/*
 * Pairs a track with its play callback, so a row gets a zero-argument click.
 */
package dev.brivanix.lazer

internal class SearchPageTrackPlay(
  private val onPlay: (LazerTrack) -> Unit,
  private val track: LazerTrack,
) : Function0<Unit> {
  /**
   * Binds one track so onPlay runs as a no-argument click.
   */
  override fun invoke() {
    this.onPlay(track)
  }
}
