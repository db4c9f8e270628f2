package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * Pairs a scanned document with its track; alsoPresentInRoots defaults to empty.
 */
@Serializable
internal data class AndroidLocalAudioCatalogEntry(
    val document: AndroidLocalAudioDocument,
    val track: LazerTrack,
    val ownerRootUri: String,
    val alsoPresentInRoots: List<String> = emptyList(),
)
