package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.reflect.KFunction

/**
 * Item content for the playlist list on the Me screen. Each entry is rendered with
 * PlaylistListRow.
 */
class MePlaylistRowItem4(
    private val items: List<*>,
    private val controller: LazerGatewayController
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if an item is not a LazerPlaylist.
        val playlist = items[index] as LazerPlaylist
        // The open reference is rebuilt only when the controller instance changes, not per
        // playlist.
        val remembered = remember(controller) { MeOpenPlaylist(controller) }
        // MeOpenPlaylist implements a one-argument function of LazerPlaylist, so both casts
        // hold.
        val onOpen = remembered as KFunction<*>
        PlaylistListRow(playlist, onOpen as (LazerPlaylist) -> Unit)
    }
}
