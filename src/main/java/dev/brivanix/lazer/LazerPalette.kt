/*
 * Models the theme seed as either a fixed preset or a custom colour. Converts it to and from a
 * prefixed settings string, and to a translated label. Presets are kept by enum name, custom
 * colours by their ARGB Int in decimal.
 */
package dev.brivanix.lazer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * The seed colour of the theme: one of the presets, or a colour the user picked.
 */
sealed interface LazerPalette {
    val seed: Color

    /**
     * Renaming an entry changes its stored value and its label key, so settings saved under the
     * old name read back as null.
     */
    enum class Preset(override val seed: Color) : LazerPalette {
        Lazer(Color(0xFF6750A4)),
        Ocean(Color(0xFF1F6FB2)),
        Forest(Color(0xFF2E7D4F)),
        Sunset(Color(0xFFC4511F)),
    }

    data class Custom(val color: Color) : LazerPalette {
        override val seed: Color get() = color
    }
}

fun paletteLabel(palette: LazerPalette): String = when (palette) {
    is LazerPalette.Preset -> tr("palette.${palette.name.lowercase()}")
    is LazerPalette.Custom -> tr("palette.custom")
}

fun backgroundModeLabel(mode: LazerBackgroundMode): String = tr("settings.background.${mode.name.lowercase()}")

/** "preset:Ocean" or "custom:<argb>", as the settings store keeps it. */
internal fun LazerPalette.storageValue(): String = when (this) {
    is LazerPalette.Preset -> "preset:$name"
    is LazerPalette.Custom -> "custom:${color.toArgb()}"
}

internal fun lazerPaletteOf(value: String?): LazerPalette? = when {
    value == null -> null
    // Names match case-sensitively, so preset:ocean gives null.
    value.startsWith("preset:") -> LazerPalette.Preset.entries.firstOrNull { it.name == value.removePrefix("preset:") }
    value.startsWith("custom:") -> value.removePrefix("custom:").toIntOrNull()?.let { LazerPalette.Custom(Color(it)) }
    else -> null
}
