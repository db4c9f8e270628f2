package dev.brivanix.lazer

/**
 * Pairs a scanned document with its track; alsoPresentInRoots defaults to empty.
 */
internal data class AndroidLocalAudioCatalogEntry(
    val document: AndroidLocalAudioDocument,
    val track: LazerTrack,
    val ownerRootUri: String,
    val alsoPresentInRoots: List<String> = emptyList(),
)
