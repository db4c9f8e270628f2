/*
 * Returns a language's displayName, usable as a (LazerLanguage) -> String function.
 */
package dev.brivanix.lazer

internal object LanguageDropdownDisplayName : (LazerLanguage) -> String {
    override fun invoke(language: LazerLanguage): String {
        return language.displayName
    }
}
