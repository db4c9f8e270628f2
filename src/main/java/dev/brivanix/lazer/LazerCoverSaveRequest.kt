package dev.brivanix.lazer

/**
 * Private to this file; data class equality compares url and title.
 */
private data class LazerCoverSaveRequest(
    val url: String,
    val title: String,
)
