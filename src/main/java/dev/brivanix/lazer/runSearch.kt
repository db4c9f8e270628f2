/*
 * Runs one debounced search and writes searchResults, searching and message on the controller.
 * Several calls can overlap, one per keystroke, so each call compares its value with the current
 * searchQuery after every wait. Only the newest query writes results or clears the spinner.
 */
package dev.brivanix.lazer

import kotlinx.coroutines.delay

internal suspend fun LazerGatewayController.runSearch(value: String) {
    // Debounce: only search if the query is still the same after the delay.
    delay(360)
    // A newer keystroke changed searchQuery during the delay, so that call does the search
    // instead.
    if (value != searchQuery) return
    searching = true
    try {
        // Searching uses the trimmed text, but comparisons use the untrimmed value so they match
        // searchQuery exactly.
        val response = gateway.search(query = value.trim(), limit = 30)
        val rawSongs = response.result?.songs.orEmpty()
        val detailed = if (rawSongs.isEmpty()) emptyMap() else {
            // Details are optional: if lookup fails or an id is missing, the raw song is used.
            runCatching { gateway.songDetails(rawSongs.map { it.id }).songs.associateBy { it.id } }.getOrDefault(emptyMap())
        }
        // A query typed or cleared while this one was in flight owns the results.
        if (value != searchQuery) return
        // Detailed songs replace raw ones by id, keeping the raw order of the search.
        searchResults = rawSongs.map { song -> detailed[song.id] ?: song }.map { it.toLazerTrack() }
    } catch (e: Throwable) {
        if (value != searchQuery) return
        // A failure empties the results so an earlier query's songs are not shown under this one.
        searchResults = emptyList(); message = tr("status.search_fail")
    } finally {
        // Only the newest query may clear the flag, or its spinner stops early.
        if (value == searchQuery) searching = false
    }
}
