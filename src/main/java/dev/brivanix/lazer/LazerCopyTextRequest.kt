package dev.brivanix.lazer

/**
 * Private to this file, so only code here can build one.
 */
private data class LazerCopyTextRequest(
    val titleKey: String,
    val hintKey: String,
    val value: String,
)
