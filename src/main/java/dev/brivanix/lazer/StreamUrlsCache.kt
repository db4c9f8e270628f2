package dev.brivanix.lazer

// Access-ordered LRU cache keeping at most six resolved streams.
internal class StreamUrlsCache : LinkedHashMap<AndroidStreamCacheKey, AndroidResolvedAudioStream>(6, 0.75f, true) {
    /**
     * Checked after each insert, so adding a seventh entry evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: Map.Entry<AndroidStreamCacheKey, AndroidResolvedAudioStream>): Boolean = size > 6
}
