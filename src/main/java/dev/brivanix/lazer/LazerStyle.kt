/*
 * Names the two app styles and ties each to one theme engine; label is looked up through tr on
 * every read.
 */
package dev.brivanix.lazer

enum class LazerThemeEngine { MATERIAL, LAZER }

/**
 * The look of the app; each style is drawn by one theme engine.
 */
enum class LazerStyle(private val labelKey: String, val themeEngine: LazerThemeEngine) {
    MATERIAL("style.material", LazerThemeEngine.MATERIAL),
    LAZER("style.lazer", LazerThemeEngine.LAZER);

    val label: String get() = tr(labelKey)
}
