package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for the library's playlist list. Each entry is rendered with PlaylistListRow.
 */
class LibraryPlaylistRowItem8(
    private val items: List<*>,
    private val controller: LazerGatewayController
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws ClassCastException if an item is not a LazerPlaylist.
        val playlist = items[index] as LazerPlaylist
        // The open action depends only on the controller, so the playlist does not invalidate
        // it.
        val onOpen = remember(controller) { OpenPlaylistAction(controller) }
        PlaylistListRow(playlist, onOpen)
    }
}
