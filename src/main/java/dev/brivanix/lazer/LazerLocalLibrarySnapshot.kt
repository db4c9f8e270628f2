package dev.brivanix.lazer

/**
 * What the library screen shows of the local library. Defaults mean no folders, no tracks, no
 * issue and no scan running.
 */
internal data class LazerLocalLibrarySnapshot(
    val roots: List<LazerLocalLibraryRoot> = emptyList(),
    val tracks: List<LazerTrack> = emptyList(),
    val issue: LazerLocalLibraryIssue? = null,
    val scanning: Boolean = false,
)
