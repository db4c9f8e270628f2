/*
 * Three lyric speeds; factor multiplies the duration, so FAST takes 0.6 times as long as NORMAL
 * and SLOW 1.5 times.
 */
package dev.brivanix.lazer

/**
 * How fast lyric lines move; factor scales the animation's duration.
 */
enum class LyricAnimationSpeed(private val labelKey: String, val factor: Float) {
    SLOW("settings.lyric_speed.slow", 1.5f),
    NORMAL("settings.lyric_speed.normal", 1f),
    FAST("settings.lyric_speed.fast", 0.6f);

    val label: String get() = tr(labelKey)
}
