package dev.brivanix.lazer

/**
 * Registered library roots plus the audio entries found beneath them.
 */
internal data class AndroidLocalAudioCatalog(
    val roots: List<LazerLocalLibraryRoot>,
    val entries: List<AndroidLocalAudioCatalogEntry>,
)
