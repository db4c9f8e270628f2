package dev.brivanix.lazer

// Default content type for lazy list items: none.
val ArtistPageItemsDefaultContentType: (LazerTrack) -> Any? = { null }
