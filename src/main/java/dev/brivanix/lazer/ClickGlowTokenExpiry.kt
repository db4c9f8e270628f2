package dev.brivanix.lazer

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clears a line's click glow after 500 ms.
 */
internal class ClickGlowTokenExpiry(
    private val clickGlowTokens: SnapshotStateMap<TimedLyricLine?, Any?>,
    private val line: TimedLyricLine,
    private val token: Any,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Timers are never cancelled, so the token check below makes a stale timer from an earlier
        // click do nothing.
        delay(500)
        // Only clear the glow if no newer token replaced this one
        if (clickGlowTokens[line] === token) clickGlowTokens.remove(line)
    }
}
