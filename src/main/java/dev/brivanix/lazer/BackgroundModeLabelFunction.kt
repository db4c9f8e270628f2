/*
 * Wraps backgroundModeLabel as a function object that maps a background mode to its text.
 */
package dev.brivanix.lazer

internal data object BackgroundModeLabelFunction : (LazerBackgroundMode) -> String {
    override fun invoke(mode: LazerBackgroundMode): String {
        return backgroundModeLabel(mode)
    }
}
