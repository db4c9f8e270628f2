/*
 * Draws one local-track row as lazy list item content. It first settles which of scope and index
 * changed, and when shouldExecute allows a skip it jumps to the group end. Otherwise it reads the
 * track at index, builds or reuses a click action in the composer's remembered slot, and draws
 * TrackRow inside a replace group. Each start call must meet its end: replace group, source marker
 * and trace event.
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

/**
 * Item content for a lazy list of local tracks. Each row's click action is built over
 * visibleLocalTracks.
 */
class LibraryLocalTrackRowItem(
    private val items: List<*>,
    private val currentId: Long?,
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
    private val visibleLocalTracks: List<LazerTrack>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // The string is passed to tooling as is and does not change what is drawn.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the scope bits (mask 6) are unset, compare the scope here: 4 means changed, 2 means
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index is tracked in bits 0x30: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A value of 146 after masking with 0x93 means neither input changed and the caller allows
        // skipping.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if an item is not a LazerTrack.
            val track = items[index] as LazerTrack
            composer.startReplaceGroup(1372877005)
            sourceInformation(composer, "CN(track)*1634@73957L37,1634@73918L76:LazerApp.kt#5d0blu")
            // A null currentId marks no row as current.
            val isCurrent = track.id == currentId
            sourceInformationMarkerStart(composer, -925543761, "CC(remember):LazerApp.kt#9igjgp")
            // Non-short-circuit or, so all three checks run every time and their slots keep a
            // fixed order.
            val invalid = composer.changed(onPlay) or composer.changedInstance(visibleLocalTracks) or
                composer.changedInstance(track)
            // On the first composition the slot holds Composer.Empty, which forces a new action.
            var onClick = composer.rememberedValue()
            // The action is rebuilt when onPlay, the visible list or the track changes, so a click
            // always sees the current list.
            if (invalid || onClick === Composer.Empty) {
                onClick = PlayLocalTrackAction(onPlay, visibleLocalTracks, track)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            composeIn(composer) { TrackRow(track, isCurrent, onClick as () -> Unit) }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Returning here keeps skipToGroupEnd out of the drawn case.
            return
        }
        // Reached only when the row is skipped, so the group keeps its previous content.
        composer.skipToGroupEnd()
    }
}
