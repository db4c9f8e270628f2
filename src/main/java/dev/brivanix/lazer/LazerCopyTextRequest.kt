package dev.brivanix.lazer

/**
 * Internal to the module, so only code here can build one.
 */
internal data class LazerCopyTextRequest(
    val titleKey: String,
    val hintKey: String,
    val value: String,
)
