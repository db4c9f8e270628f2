package dev.brivanix.lazer

/**
 * Same write as root removal; the Boolean result comes straight from writeCatalog.
 */
internal fun AndroidLocalAudioLibraryRepository.writeAddRootCatalog(
    roots: List<LazerLocalLibraryRoot>,
    entries: List<AndroidLocalAudioCatalogEntry>,
): Boolean = writeCatalog(roots = roots, entries = entries)
