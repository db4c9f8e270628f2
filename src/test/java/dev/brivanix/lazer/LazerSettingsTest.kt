/*
 * Tests each settings job by calling the controller, then restarting it and reading the value
 * back, so every assertion checks what was persisted rather than what sits in memory. restart
 * closes the running controller before starting another over the same storage. Jobs that finish on
 * other threads, such as image import and cache clearing, are checked through await.
 */
package dev.brivanix.lazer

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import dev.brivanix.lazer.gateway.AudioQuality
import dev.brivanix.lazer.gateway.model.UserProfile
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings jobs through the controller; each must survive a restart of the app. */
@RunWith(RobolectricTestRunner::class)
class LazerSettingsTest {
    /**
     * Each test instance starts with its own controller, already bootstrapped.
     */
    private var controller = startController()

    /**
     * The old controller is closed before the new one starts. The new one is stored in controller
     * so the After hook closes it.
     */
    private fun restart(): LazerGatewayController {
        controller.close()
        return startController().also { controller = it }
    }

    @After
    fun close() = controller.close()

    @Test
    fun toggleTheme() {
        val wasDark = controller.isDark
        controller.toggleTheme()
        // Comparing against the negation of the value read first works whatever the default theme
        // is.
        assertEquals(!wasDark, restart().isDark)
    }

    @Test
    fun monetColors() {
        controller.updateUseSystemMonetColors(true)
        assertTrue(restart().useSystemMonetColors)
    }

    @Test
    fun presetAndCustomPalette() {
        controller.updatePalette(LazerPalette.Preset.Ocean)
        assertEquals(LazerPalette.Preset.Ocean, restart().palette)
        controller.updatePalette(LazerPalette.Custom(Color(0xFF123456)))
        assertEquals(LazerPalette.Custom(Color(0xFF123456)), restart().palette)
    }

    @Test
    fun style() {
        controller.updateStyle(LazerStyle.LAZER)
        assertEquals(LazerThemeEngine.LAZER, restart().themeEngine)
    }

    @Test
    fun backgroundModeAlphaAndBlur() {
        controller.updateBackgroundMode(LazerBackgroundMode.NOW_PLAYING_STATIC)
        // Out-of-range inputs are clamped before they are saved: alpha 1.5 comes back as 1, and
        // intensity -3 comes back as 0.
        controller.updateBackgroundAlpha(1.5f)
        controller.updateBackgroundImageBlurEnabled(true)
        controller.updateBackgroundImageBlurIntensity(-3f)
        val again = restart()
        assertEquals(LazerBackgroundMode.NOW_PLAYING_STATIC, again.backgroundMode)
        assertEquals(1f, again.backgroundAlpha)
        assertTrue(again.backgroundImageBlurEnabled)
        assertEquals(0f, again.backgroundImageBlurIntensity)
    }

    @Test
    fun setAndClearBackgroundImage() {
        val context = RuntimeEnvironment.getApplication()
        val picked = File(context.cacheDir, "picked.png")
        // A real 4 by 3 PNG, so the import can decode it and the restored bitmap's width can be
        // checked.
        picked.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        controller.setBackgroundImage("file://${picked.absolutePath}")
        // The import finishes asynchronously, and setting an image also switches the mode to
        // IMAGE.
        await { controller.backgroundImage != null }
        assertEquals(LazerBackgroundMode.IMAGE, controller.backgroundMode)
        val again = restart()
        assertEquals(4, again.backgroundImage?.width)
        // The stored path names the imported copy, not the picked file. Clearing is therefore
        // confirmed by that copy's deletion, which is also asynchronous, and clearing falls back
        // to SOLID.
        val imported = File(again.settings.backgroundImagePath!!)
        again.clearBackgroundImage()
        await { !imported.exists() }
        assertNull(again.backgroundImage)
        assertEquals(LazerBackgroundMode.SOLID, again.backgroundMode)
        assertNull(restart().settings.backgroundImagePath)
    }

    @Test
    fun languageChangesVisibleTexts() {
        controller.updateLanguage(LazerLanguage.ENGLISH)
        // Labels change as soon as the language is switched, before any restart.
        assertEquals("Today", LazerRootDestination.HOME.label)
        controller.updateLanguage(LazerLanguage.SIMPLIFIED_CHINESE)
        assertEquals("今日", LazerRootDestination.HOME.label)
        controller.updateLanguage(LazerLanguage.JAPANESE)
        assertEquals(LazerLanguage.JAPANESE, restart().language)
        // After a restart, the saved language is also the one LazerI18n uses.
        assertEquals(LazerLanguage.JAPANESE, LazerI18n.language)
    }

    @Test
    fun lyricOptions() {
        controller.updateLyricFollowDelay(1_234)
        controller.updateLyricAnimationSpeed(LyricAnimationSpeed.FAST)
        controller.updateWordLyricsEnabled(false)
        controller.updateLyricGlowEnabled(false)
        controller.updateLyricFontSizeSp(100)
        controller.updateShowFullLyrics(true)
        val again = restart()
        // 1_234 is rounded to 1_200, and font size 100 is capped at 40.
        assertEquals(1_200L, again.lyricFollowDelayMillis)
        assertEquals(LyricAnimationSpeed.FAST, again.lyricAnimationSpeed)
        assertFalse(again.wordLyricsEnabled)
        assertFalse(again.lyricGlowEnabled)
        assertEquals(40, again.lyricFontSizeSp)
        assertTrue(again.showFullLyrics)
    }

    @Test
    fun haptics() {
        controller.updateHapticsEnabled(false)
        assertFalse(restart().hapticsEnabled)
    }

    @Test
    fun audioQuality() {
        controller.updateAudioQuality(AudioQuality.LOSSLESS)
        assertEquals(AudioQuality.LOSSLESS, restart().audioQuality)
    }

    @Test
    fun clearSongCache() {
        File(RuntimeEnvironment.getApplication().cacheDir, "stream.bin").writeText("x")
        // English is set so the awaited messages can be compared with English text. The first
        // clear finds stream.bin in the cache directory, and the second finds nothing and says so.
        controller.updateLanguage(LazerLanguage.ENGLISH)
        controller.clearSongCache()
        await { controller.message == "Song cache cleared" }
        controller.clearSongCache()
        await { controller.message == "No song cache to clear" }
    }

    @Test
    fun clearPlaylistCache() {
        controller.cache.saveTracks(7L, listOf(LazerTrack(1L, "a", "b")))
        controller.cache.saveFeaturedPlaylists(listOf(LazerPlaylist(7L, "p", "c")))
        controller.updateLanguage(LazerLanguage.ENGLISH)
        controller.clearPlaylistCache()
        await { controller.message == "Playlist cache cleared" }
        // The tracks are gone from the cache at once, and a restarted controller loads no featured
        // playlists from it.
        assertNull(controller.cache.peekTracks(7L))
        assertTrue(restart().featuredPlaylists.isEmpty())
        controller.updateLanguage(LazerLanguage.ENGLISH)
        controller.clearPlaylistCache()
        await { controller.message == "No playlist cache to clear" }
    }

    @Test
    fun libraryCacheRoundTrip() {
        val context = RuntimeEnvironment.getApplication()
        val track = LazerTrack(5L, "t", "a", source = LazerTrackSource.LocalFile("content://x/1"), year = 1999)
        controller.cache.saveTracks(-101L, listOf(track))
        controller.cache.saveUserPlaylists(8L, listOf(LazerPlaylist(1L, "p", "c", trackCount = 3)))
        controller.cache.saveLikedSongIds(8L, setOf(5L, 6L))
        controller.cache.saveCurrentUser(UserProfile(userId = 8L, nickname = "n"))
        // A corrupt JSON entry under tracks.9, which must later load as an empty list rather than
        // fail.
        LazerPreferences(context, "lazer.library").putString("tracks.9", "{broken")
        // A second cache over the same preferences file reads what the controller's cache wrote,
        // so the values come from storage. A negative id such as -101 works as a key like any
        // other.
        val cache = LazerLibraryCache(LazerPreferences(context, "lazer.library"))
        assertEquals(listOf(track), cache.loadTracks(-101L))
        assertEquals(3, cache.loadUserPlaylists(8L).single().trackCount)
        assertEquals(setOf(5L, 6L), cache.loadLikedSongIds(8L))
        assertEquals("n", cache.loadCurrentUser()?.nickname)
        assertTrue(cache.loadTracks(9L).isEmpty())
        // Clearing reports 3 here and leaves the liked song ids in place.
        assertEquals(3, cache.clearPlaylistData())
        assertEquals(setOf(5L, 6L), cache.loadLikedSongIds(8L))
    }
}
