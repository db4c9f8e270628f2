/*
 * Lists the supported languages with their locale codes; each display name is passed through tr
 * from its key on every read, never cached.
 */
package dev.brivanix.lazer

enum class LazerLanguage(
    val code: String,
    private val displayNameKey: String,
) {
    SIMPLIFIED_CHINESE("zh-Hans", "language.zh-Hans"),
    TRADITIONAL_CHINESE("zh-Hant", "language.zh-Hant"),
    JAPANESE("ja", "language.ja"),
    ENGLISH("en", "language.en");

    val displayName: String
        get() = tr(displayNameKey)
}
