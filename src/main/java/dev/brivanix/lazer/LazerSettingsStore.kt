/*
 * Setting normalizers clamp values into the ranges the settings allow, and the store maps each
 * property to a preference key through a delegate. Every read goes to preferences and parses the
 * stored string, falling back to the property's default. Every write turns the value back into a
 * string, and a null string removes the key.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.AudioQuality
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.json.Json

/** The qualities offered in settings. */
val lazerAudioQualityOptions: List<AudioQuality> = AudioQuality.entries

/** 0 to 3 s, in steps of 100 ms. */
fun normalizeLyricFollowDelayMillis(value: Long): Long = (value.coerceIn(0L, 3_000L) + 50L) / 100L * 100L

/**
 * Example: 12 gives 16, and 50 gives 40.
 */
fun normalizeLyricFontSizeSp(value: Int): Int = value.coerceIn(16, 40)

/** 0 to 1; a value that is not a number gives the default. */
fun normalizeBackgroundImageBlurIntensity(value: Float): Float =
    if (value.isNaN()) DEFAULT_BLUR_INTENSITY else value.coerceIn(0f, 1f)

/**
 * Used both as the NaN fallback above and as the stored blur intensity's default.
 */
private const val DEFAULT_BLUR_INTENSITY = 0.5f

/**
 * Every user setting, kept in preferences so that it survives a restart.
 */
class LazerSettingsStore(
    private val preferences: LazerPreferences,
    defaultsToExclusiveAudio: Boolean,
) {
    /**
     * toBooleanStrictOrNull takes only an exact "true" or "false"; anything else reads as the
     * default.
     */
    var isDark by setting("theme.dark", false, read = String::toBooleanStrictOrNull)
    var useSystemMonetColors by setting("theme.monet", false, read = String::toBooleanStrictOrNull)
    var palette: LazerPalette by setting("theme.palette", LazerPalette.Preset.Lazer, { it.storageValue() }, ::lazerPaletteOf)
    var style by enumSetting("theme.style", LazerStyle.MATERIAL)
    var backgroundMode by enumSetting("background.mode", LazerBackgroundMode.SOLID)
    /**
     * Writing null removes the key, so the path reads back as null.
     */
    var backgroundImagePath: String? by setting("background.image", null) { it }
    /**
     * Clamped on read, not on write: storing 1.5 keeps "1.5" and reads back 1.0.
     */
    var backgroundAlpha by setting("background.alpha", 0.35f) { it.toFloatOrNull()?.coerceIn(0f, 1f) }
    var backgroundImageBlurEnabled by setting("background.blur", false, read = String::toBooleanStrictOrNull)
    var backgroundImageBlurIntensity by setting("background.blur_intensity", DEFAULT_BLUR_INTENSITY) {
        it.toFloatOrNull()?.let(::normalizeBackgroundImageBlurIntensity)
    }
    var language by enumSetting("language", LazerLanguage.SIMPLIFIED_CHINESE)
    /**
     * A stored 1234 is rounded to the nearest 100 on read: (1234 + 50) / 100 * 100 = 1200; 5000 is
     * clamped to 3000 first.
     */
    var lyricFollowDelayMillis by setting("lyric.follow_delay", 0L) { it.toLongOrNull()?.let(::normalizeLyricFollowDelayMillis) }
    var lyricAnimationSpeed by enumSetting("lyric.animation_speed", LyricAnimationSpeed.NORMAL)
    var wordLyricsEnabled by setting("lyric.words", true, read = String::toBooleanStrictOrNull)
    var lyricGlowEnabled by setting("lyric.glow", true, read = String::toBooleanStrictOrNull)
    var lyricFontSizeSp by setting("lyric.font_size", 26) { it.toIntOrNull()?.let(::normalizeLyricFontSizeSp) }
    var showFullLyrics by setting("lyric.full", false, read = String::toBooleanStrictOrNull)
    var audioQuality by setting("audio.quality", lazerAudioQualityOptions.first()) { value ->
        lazerAudioQualityOptions.firstOrNull { it.name == value }
    }
    var replayGainMode by enumSetting("audio.replay_gain", LazerReplayGainMode.Off)
    /**
     * Its default comes from the constructor, not from a constant.
     */
    var exclusiveAudio by setting("audio.exclusive", defaultsToExclusiveAudio, read = String::toBooleanStrictOrNull)
    /**
     * JSON that fails to decode is caught by runCatching and reads as a default
     * LazerEqualizerState.
     */
    var equalizer: LazerEqualizerState by setting(
        "audio.equalizer",
        LazerEqualizerState(),
        { Json.encodeToString(LazerEqualizerState.serializer(), it) },
    ) { value -> runCatching { Json.decodeFromString(LazerEqualizerState.serializer(), value) }.getOrNull() }
    var playbackInterface by enumSetting("playback.interface", LazerPlaybackInterface.SYSTEM_MEDIA)
    var audioReactiveLevels by setting("audio.levels", false, read = String::toBooleanStrictOrNull)
    var hapticsEnabled by setting("haptics", true, read = String::toBooleanStrictOrNull)

    // A stored value that no longer parses reads as the default.
    private fun <T> setting(
        key: String,
        default: T,
        write: (T) -> String? = { it?.toString() },
        read: (String) -> T?,
    ) = object : ReadWriteProperty<Any?, T> {
        // Nothing is cached; each access reads preferences again.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            preferences.getString(key)?.let(read) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            preferences.putString(key, write(value))
    }

    /**
     * Kept by constant name; a stored name that matches no constant reads as the default.
     */
    private inline fun <reified E : Enum<E>> enumSetting(key: String, default: E) =
        setting(key, default, { it.name }) { value -> enumValues<E>().firstOrNull { it.name == value } }
}
