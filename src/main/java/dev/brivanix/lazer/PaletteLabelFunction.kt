/*
 * Wraps paletteLabel as a function object that turns a palette into display text.
 */
package dev.brivanix.lazer

internal data object PaletteLabelFunction : (LazerPalette) -> String {
    override fun invoke(palette: LazerPalette): String {
        return paletteLabel(palette)
    }
}
