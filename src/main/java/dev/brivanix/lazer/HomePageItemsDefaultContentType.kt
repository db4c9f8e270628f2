package dev.brivanix.lazer

// Default content type for lazy list items: none.
internal object HomePageItemsDefaultContentType : (LazerTrack) -> Nothing? {
    /**
     * Returns null for every track, so all rows share a single type.
     */
    override fun invoke(track: LazerTrack): Nothing? {
        return null
    }
}
