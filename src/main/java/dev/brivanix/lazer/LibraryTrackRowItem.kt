/*
 * Settles which of scope and index changed, then either skips to the group end or reads the track
 * at index. A track is marked current when its id equals currentId, and TrackRow is drawn with a
 * click action kept in the composer's remembered slot. The action is rebuilt only when its inputs
 * change, so recompositions reuse it. All work sits between startReplaceGroup and endReplaceGroup,
 * and trace and source markers are each closed before returning.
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
 * Item content for a lazy list of tracks: each entry becomes a TrackRow whose click plays that
 * track.
 */
class LibraryTrackRowItem(
    private val items: List<*>,
    private val currentId: Long?,
    private val onPlay: (List<LazerTrack>, LazerTrack) -> Unit,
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
        // If the caller left the scope bits (mask 6) unsettled, compare the scope here: 4 means
        // changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index uses bits 0x30 the same way: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 0x93 and getting 146 (0x80 | 0x10 | 0x02) means scope and index are both
        // unchanged, so the row can be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if the list holds anything other than a LazerTrack.
            val track = items[index] as LazerTrack
            composer.startReplaceGroup(-1008134614)
            sourceInformation(composer, "CN(it)*1648@74736L37,1648@74703L70:LazerApp.kt#5d0blu")
            // A null currentId, or one matching no track, leaves every row not current.
            val isCurrent = track.id == currentId
            sourceInformationMarkerStart(composer, 521669880, "CC(remember):LazerApp.kt#9igjgp")
            // Uses a non-short-circuit or, so every changed check runs on every pass and the
            // remembered slots stay in step.
            val invalid = composer.changed(onPlay) or composer.changedInstance(controller) or
                composer.changedInstance(track)
            // Composer.Empty in the slot means first composition, which builds the action even
            // when invalid is false.
            var onClick = composer.rememberedValue()
            // Builds a new click action on first composition, and again whenever onPlay, the
            // controller or the track changes.
            if (invalid || onClick === Composer.Empty) {
                onClick = PlayHomeTrackAction(onPlay, controller, track)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The remembered value is cast back to a no-argument function for TrackRow's click.
            composeIn(composer) { TrackRow(track, isCurrent, onClick as () -> Unit) }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only on a skip, so the row keeps what it showed before.
        composer.skipToGroupEnd()
    }
}
