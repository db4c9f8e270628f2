/*
 * Looks up translated texts by key, and loads and checks the per-language maps.
 * loadLazerTranslations hands LazerI18n.install one map per LazerLanguage, and tr reads through
 * LazerI18n.get. tr then fills the placeholders in order, so tr("k", "x", 3) turns "{0} of {1}"
 * into "x of 3".
 */
package dev.brivanix.lazer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import lazer.shared.generated.resources.Res

/**
 * The text for key in the current language; "{0}", "{1}" … are replaced by args in order.
 */
fun tr(key: String, vararg args: Any?): String =
    args.foldIndexed(LazerI18n.get(key)) { index, text, arg -> text.replace("{$index}", arg.toString()) }

/**
 * With no arguments, placeholders stay as written.
 */
fun String.tr(): String = tr(this)

/**
 * Reads files/translations.json: one object per language code, each mapping keys to texts.
 */
suspend fun loadLazerTranslations() {
    val root = Json.parseToJsonElement(Res.readBytes("files/translations.json").decodeToString()).jsonObject
    // A missing language gets an empty map; an entry that is not an object, or a value that is not
    // a primitive, throws.
    LazerI18n.install(
        LazerLanguage.entries.associateWith { language ->
            root[language.code]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        },
    )
}

/**
 * Every language must be there with the same keys as Simplified Chinese, and no text may be blank.
 */
fun validateTranslationMaps(maps: Map<LazerLanguage, Map<String, String>>) {
    val reference = maps[LazerLanguage.SIMPLIFIED_CHINESE].orEmpty()
    require(reference.isNotEmpty()) { "no ${LazerLanguage.SIMPLIFIED_CHINESE.code} translations" }
    LazerLanguage.entries.forEach { language ->
        val values = maps[language].orEmpty()
        // Reference keys {a, b} checked against {b, c} give missing [a] and unknown [c].
        val missing = reference.keys - values.keys
        val extra = values.keys - reference.keys
        require(missing.isEmpty() && extra.isEmpty()) {
            "${language.code}: missing $missing, unknown $extra"
        }
        val blank = values.filterValues { it.isBlank() }.keys
        require(blank.isEmpty()) { "${language.code}: blank $blank" }
    }
}
