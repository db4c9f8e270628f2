/*
 * Settles which of scope and index changed, then either skips to the group end or reads the
 * playlist at index. A read playlist is drawn with PlaylistListRow, using an open action kept in
 * the composer's remembered slot. The action is built from the controller only, so a row reuses it
 * even when its playlist changes, until the controller changes. Replace group, source marker and
 * trace calls each pair with an end before returning.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.reflect.KFunction

/**
 * Item content for the playlist list on the Me screen. Each entry is rendered with
 * PlaylistListRow.
 */
class MePlaylistRowItem(
    private val items: List<*>,
    private val controller: LazerGatewayController
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Tooling metadata string, passed through unchanged.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Compare the scope here only if the caller left bits 6 unset: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index is tracked in bits 0x30: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 0x93 and getting 146 means neither scope nor index changed, so this pass
        // can skip.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if an item is not a LazerPlaylist.
            val playlist = items[index] as LazerPlaylist
            // The replace group keeps the remembered slot and the row matched to this item.
            composer.startReplaceGroup(-587565586)
            sourceInformation(composer, "CN(it)*1691@77367L24,1691@77347L45:LazerApp.kt#5d0blu")
            sourceInformationMarkerStart(composer, 1782162208, "CC(remember):LazerApp.kt#9igjgp")
            // The open reference is rebuilt only when the controller instance changes, not per
            // playlist.
            val invalid = composer.changedInstance(controller)
            var remembered = composer.rememberedValue()
            // The first composition finds Composer.Empty in the slot and always builds the
            // reference.
            if (invalid || remembered === Composer.Empty) {
                remembered = MeOpenPlaylist(controller)
                composer.updateRememberedValue(remembered)
            }
            // MeOpenPlaylist implements a one-argument function of LazerPlaylist, so both casts
            // hold.
            val onOpen = remembered as KFunction<*>
            sourceInformationMarkerEnd(composer)
            composeIn(composer) { PlaylistListRow(playlist, onOpen as (LazerPlaylist) -> Unit) }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Returning keeps skipToGroupEnd for the skip path alone.
            return
        }
        // Only the skip path ends here, leaving the earlier content in place.
        composer.skipToGroupEnd()
    }
}
