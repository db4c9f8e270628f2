package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.Artist

/**
 * [contentKey] identifies the content shown, so pages of the same kind for different playlists or
 * artists are told apart.
 */
internal data class LazerMainPage(
    val kind: LazerMainPageKind,
    val playlist: LazerPlaylist? = null,
    val artist: Artist? = null,
    val tracks: List<LazerTrack> = emptyList(),
    val isLoading: Boolean = false,
) {
    /**
     * Other kinds collapse to the kind alone, so two SETTINGS pages share one key. A missing id
     * pairs as the kind with null.
     */
    val contentKey: Any
        get() = when (kind) {
            LazerMainPageKind.PLAYLIST -> kind to playlist?.id
            LazerMainPageKind.ARTIST -> kind to artist?.id
            else -> kind
        }
}
