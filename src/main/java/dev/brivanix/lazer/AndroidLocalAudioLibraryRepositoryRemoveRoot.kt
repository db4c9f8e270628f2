package dev.brivanix.lazer

/**
 * Identical to the add-root write; both delegate directly to writeCatalog.
 */
internal fun AndroidLocalAudioLibraryRepository.writeRemoveRootCatalog(
    roots: List<LazerLocalLibraryRoot>,
    entries: List<AndroidLocalAudioCatalogEntry>,
): Boolean = writeCatalog(roots = roots, entries = entries)
