package dev.brivanix.lazer

// Default content type for lazy list items: none.
val ArtistPageItemsDefaultKey: (LazerTrack) -> Any? = { null }
