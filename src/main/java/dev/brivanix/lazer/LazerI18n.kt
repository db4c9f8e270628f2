/*
 * Keeps the selected language and installed translation tables in Compose state, so readers
 * recompose on change; lookups try the selected language, then Simplified Chinese, then return the
 * key itself.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LazerI18n {
    var language by mutableStateOf(LazerLanguage.SIMPLIFIED_CHINESE)
        private set

    private var translations by mutableStateOf<Map<LazerLanguage, Map<String, String>>>(emptyMap())

    val isLoaded: Boolean
        get() = translations.isNotEmpty()

    fun switchLanguage(value: LazerLanguage) {
        language = value
    }

    fun install(maps: Map<LazerLanguage, Map<String, String>>) {
        validateTranslationMaps(maps)
        // toMap copies each table, so later edits to the caller's maps leave the installed text
        // unchanged.
        translations = maps.mapValues { (_, values) -> values.toMap() }
    }

    fun get(key: String): String {
        return translations[language]?.get(key)
            ?: translations[LazerLanguage.SIMPLIFIED_CHINESE]?.get(key)
            ?: key
    }
}
