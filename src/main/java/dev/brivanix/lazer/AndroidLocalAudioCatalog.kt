package dev.brivanix.lazer

import kotlinx.serialization.Serializable

/**
 * Registered library roots plus the audio entries found beneath them.
 */
@Serializable
internal data class AndroidLocalAudioCatalog(
    val roots: List<LazerLocalLibraryRoot>,
    val entries: List<AndroidLocalAudioCatalogEntry>,
)
