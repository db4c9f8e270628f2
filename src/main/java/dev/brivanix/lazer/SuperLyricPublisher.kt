/*
 * Keeps the latest track id and lines in a StateFlow that starts at null and is exposed read-only.
 * Each update replaces the whole pair, and an update equal to the current pair emits nothing.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the lyrics of the track being played, for what shows them outside the app's own screens.
 * An empty list clears them.
 */
object SuperLyricPublisher {
    private val mutableLyrics = MutableStateFlow<Pair<Long, List<TimedLyricLine>>?>(null)
    val lyrics = mutableLyrics.asStateFlow()

    fun updateLyrics(trackId: Long, lines: List<TimedLyricLine>) {
        mutableLyrics.value = if (lines.isEmpty()) null else trackId to lines
    }
}
