/*
 * Drives the whole app under Robolectric through LazerUi, and because JUnit builds a new test
 * object per test, each test gets a fresh LazerUi that @After closes. Each test clicks, types and
 * slides on nodes found by their translated labels from tr, waits on controller state and saves
 * screenshots of the pages it reaches. Every step needs the page the step before it opened, so the
 * order within a test matters. The settings test also restarts the app and reads every choice
 * back, and the USB test installs shadows so a DAC can be attached and answer the permission
 * request.
 */
package dev.brivanix.lazer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import dev.brivanix.lazer.gateway.AudioQuality
import java.io.ByteArrayOutputStream
import lazer.stubs.StubUac2Dac
import lazer.stubs.StubUsbConnectionShadow
import lazer.stubs.StubUsbManagerShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The pages and settings jobs, each by touch from the app's start against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class ScreensTest {
    private val ui = LazerUi()
    /**
     * A getter rather than a stored value, so every use reads ui.controller anew and the checks
     * after ui.restart() see whatever controller ui then holds.
     */
    private val c get() = ui.controller

    @After
    fun close() = ui.close()

    /**
     * Clicks a row by its title, then waits until both the player's queue equals the given list
     * and its current track has that title, so a track with the same title in some other queue
     * does not pass.
     */
    private fun plays(tracks: List<LazerTrack>, title: String) {
        ui.click(title)
        ui.waitFor { c.player.currentQueue() == tracks && c.player.snapshot.value.track?.title == title }
    }

    /** The start: the service's featured playlists and today's tracks show; also the README's start. */
    @Test
    fun startShowsToday() {
        // Finds the name in the service's own catalogue by the id of the first featured playlist,
        // so the page must show the name the service holds for it.
        ui.node(ui.service.catalogue.playlists.values.first { it.id == c.featuredPlaylists[0].id }.name)
        ui.node(c.homeTracks[0].title)
        ui.screenshot("today")
    }

    @Test
    fun playlistOpensPlaysAndGoesBack() {
        val playlist = c.featuredPlaylists[1]
        ui.click(playlist.title)
        ui.node(tr("playlist.tracks", playlist.trackCount))
        // The wait on isPlaylistLoading comes before activePlaylistTracks is read, so the
        // comparison with the service's song ids runs on the loaded list, in its order.
        ui.waitFor { !c.isPlaylistLoading }
        val tracks = c.activePlaylistTracks
        assertEquals(ui.service.catalogue.playlists.getValue(playlist.id).songIds, tracks.map { it.id })
        ui.screenshot("playlist")
        plays(tracks, tracks[2].title)
        // Back from the playlist page must clear activePlaylist and return to the featured list.
        ui.activity.onBackPressedDispatcher.onBackPressed()
        ui.settle()
        assertNull(c.activePlaylist)
        ui.node(tr("home.featured"))
    }

    @Test
    fun artistPagePlays() {
        plays(c.homeTracks, c.homeTracks[0].title)
        ui.click(tr("player.pause"))
        ui.click(tr("player.open"))
        val track = c.player.snapshot.value.track!!
        ui.click(track.artist)
        ui.node(tr("artist.play_all"))
        val tracks = c.activeArtistTracks
        // The artist page opened from the player's artist name must be the track's first artist
        // ref.
        assertEquals(track.artistRefs[0].id, c.activeArtist?.id)
        ui.screenshot("artist")
        plays(tracks, tracks[1].title)
        // Play all must start the artist's list from its first track, even though the second one
        // was playing.
        ui.click(tr("artist.play_all"))
        ui.waitFor { c.player.snapshot.value.track?.id == tracks[0].id }
    }

    @Test
    fun searchFindsAndPlays() {
        ui.click(tr("nav.search"))
        ui.node(tr("search.empty"))
        val song = ui.service.catalogue.songs.values.first()
        // Types only the first word of the song's name; the song must still be among the results,
        // which the queue is then checked against.
        ui.type(tr("search.hint"), song.name.substringBefore(' '))
        ui.node(song.name)
        ui.screenshot("search")
        plays(c.searchResults, song.name)
    }

    @Test
    fun meAndLibraryShowTheAccount() {
        ui.click(tr("nav.me"))
        ui.click(tr("login.sign_in"))
        assertTrue(c.loginVisible)
        c.closeLogin()
        // Skips the form: a session cookie the service issues for user 1001 is submitted directly,
        // and the page must then show that user's nickname and own playlists.
        c.updateLoginCookie(ui.service.issueSession(1001))
        c.submitCookieLogin()
        ui.node("Aster")
        val playlists = ui.service.catalogue.playlists.values.filter { it.creatorId == 1001L }
        ui.node(playlists.last().name)
        ui.screenshot("me")
        ui.click(tr("me.view_library"))
        // The tip shown is picked by libraryTipIndex, so the expected key is built from it.
        ui.node(tr("library.tip.${c.libraryTipIndex}"))
        ui.node(tr("library.local.add_folder"))
        ui.click(playlists.first().name)
        ui.waitFor { c.activePlaylist?.id == playlists.first().id }
        ui.activity.onBackPressedDispatcher.onBackPressed()
        ui.settle()
        ui.click(tr("nav.me"))
        ui.click(tr("me.logout"))
        ui.waitFor { c.currentUser == null }
        ui.click(tr("nav.me"))
        ui.node(tr("login.sign_in"))
    }

    @Test
    fun everySettingChangesAndSurvivesARestart() {
        ui.click(tr("player.open_settings"))
        // Each switch is clicked once, and after the restart each must read back flipped: dark,
        // monet, full lyrics, exclusive audio, independent playback and blur end on, while word
        // lyrics, glow and haptics end off.
        listOf("settings.dark", "settings.monet", "settings.word_lyrics", "settings.lyric_glow", "settings.full_lyrics",
            "settings.exclusive_audio", "settings.independent_playback", "settings.haptics", "settings.background.blur")
            .forEach { ui.click(tr(it)) }
        fun choose(setting: String, option: String) = ui.click(tr(setting)).also { ui.click(option) }
        choose("settings.background", backgroundModeLabel(LazerBackgroundMode.NOW_PLAYING_STATIC))
        assertEquals(LazerBackgroundMode.NOW_PLAYING_STATIC, c.backgroundMode)
        choose("settings.lyric_speed", LyricAnimationSpeed.FAST.label)
        choose("settings.quality", tr("settings.quality.lossless"))
        choose("settings.replay_gain", tr("settings.replay_gain.album"))
        choose("settings.palette", tr("palette.custom"))
        // A hue of 120 must come back as the seed Color.hsv(120, 0.55, 0.75), so the saturation
        // and value come from the palette, not from the slider.
        ui.slide(tr("settings.palette.custom_hue"), 120f)
        choose("settings.style", LazerStyle.LAZER.label)
        ui.slide(tr("settings.background.alpha"), 0.8f)
        ui.slide(tr("settings.background.blur_intensity"), 0.25f)
        // These two labels embed the current value, so they are built from the controller before
        // sliding; 1200 and 30 are read back after the restart.
        ui.slide(tr("settings.lyric_delay", c.lyricFollowDelayMillis), 1200f)
        ui.slide(tr("settings.lyric_size", c.lyricFontSizeSp), 30f)
        // The system picker hands back an image the document provider serves.
        val image = Uri.parse("content://pictures/1")
        // An 8 by 8 ARGB bitmap compressed to PNG gives the resolver real image bytes for the
        // picked uri.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(ui.activity.contentResolver).registerInputStream(image, png.toByteArray().inputStream())
        ui.click(tr("settings.background.pick"))
        // Answers the activity the pick button started with RESULT_OK and the image uri, as the
        // system picker would.
        shadowOf(ui.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image)) }
        ui.waitFor { c.backgroundMode == LazerBackgroundMode.IMAGE && c.backgroundImage != null }
        // Clearing drops the image; after the restart the mode reads SOLID, neither the
        // NOW_PLAYING_STATIC chosen earlier nor IMAGE.
        ui.click(tr("settings.background.clear"))
        assertNull(c.backgroundImage)
        ui.click(tr("settings.equalizer.edit"))
        ui.click(tr("settings.equalizer.enabled"))
        // The 1 kHz slider sets bands[5], the sixth band, as the check after the restart shows.
        ui.slide("1 kHz", 6f)
        ui.click(tr("settings.equalizer.close"))
        ui.click(tr("settings.audio_levels"))
        // The first request is answered as denied, which must show the denied notice; only after
        // the grant does the second click turn audio-reactive levels on, as read back later.
        shadowOf(ui.activity).lastRequestedPermission.run {
            ui.activity.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        ui.node(tr("settings.audio_levels.denied"))
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.click(tr("settings.audio_levels"))
        ui.click(tr("settings.clear_song_cache"))
        ui.node(tr("status.songs_empty"))
        ui.click(tr("settings.force_resync"))
        ui.node(tr("status.resynced"))
        choose("settings.language", LazerLanguage.ENGLISH.displayName)
        ui.screenshot("settings")
        // Everything below is read after a restart, so each choice must have been kept beyond the
        // running controller.
        ui.restart()
        assertTrue(c.isDark && c.useSystemMonetColors && !c.wordLyricsEnabled && !c.lyricGlowEnabled && c.showFullLyrics)
        assertTrue(c.exclusiveAudio && c.independentPlayback && !c.hapticsEnabled && c.backgroundImageBlurEnabled && c.audioReactiveLevels)
        assertEquals(LazerThemeEngine.LAZER, c.themeEngine)
        assertEquals(LazerBackgroundMode.SOLID, c.backgroundMode)
        assertEquals(LyricAnimationSpeed.FAST, c.lyricAnimationSpeed)
        assertEquals(AudioQuality.LOSSLESS, c.audioQuality)
        assertEquals(LazerReplayGainMode.Album, c.replayGainMode)
        assertEquals(Color.hsv(120f, 0.55f, 0.75f).toArgb(), c.palette.seed.toArgb())
        assertEquals(listOf(0.8f, 0.25f), listOf(c.backgroundAlpha, c.backgroundImageBlurIntensity))
        assertEquals(1200L to 30, c.lyricFollowDelayMillis to c.lyricFontSizeSp)
        assertTrue(c.equalizer.enabled && c.equalizer.bands[5].gainDb == 6.0)
        assertEquals(LazerLanguage.ENGLISH, c.language)
        // With haptics off a tap runs without the tick; turned on again, it ticks.
        val owner = (ui.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        ui.click(tr("nav.search"))
        // Robolectric's view shadow reports -1 when no haptic feedback has been performed, so the
        // search tap made none.
        assertEquals(-1, shadowOf(owner).lastHapticFeedbackPerformed())
        ui.click(tr("nav.today"))
        ui.click(tr("player.open_settings"))
        // Haptics are turned back on here, so the next tap, on about, must record VIRTUAL_KEY.
        ui.click(tr("settings.haptics"))
        ui.click(tr("settings.about"))
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(owner).lastHapticFeedbackPerformed())
    }

    @Test
    @Config(shadows = [StubUsbManagerShadow::class, StubUsbConnectionShadow::class])
    fun usbAudioFromTheSettings() {
        // The DAC is attached before settings open, and refresh lists it by its product name in
        // the direct output row.
        val dac = StubUac2Dac().apply { attach() }
        ui.click(tr("player.open_settings"))
        ui.click(tr("settings.hifi.usb_uac.refresh"))
        val directOutput = tr("settings.hifi.usb_uac.direct_output", "Lazer Stub DAC")
        ui.click(directOutput)
        ui.node(tr("settings.hifi.usb_uac.status.awaitingpermission"))
        // Granting moves the status from awaiting permission to enabled; the readout shows the
        // device value over 256 in dB, so -20 * 256 reads -20.0 and each button moves it by 1 dB.
        dac.answerPermission(true)
        ui.node(tr("settings.hifi.usb_uac.status.enabled"))
        ui.click(tr("settings.hifi.usb_uac.read"))
        ui.node(tr("settings.hifi.usb_uac.volume", "-20.0"))
        ui.click(tr("settings.hifi.usb_uac.up"))
        ui.node(tr("settings.hifi.usb_uac.volume", "-19.0"))
        ui.click(tr("settings.hifi.usb_uac.down"))
        ui.node(tr("settings.hifi.usb_uac.volume", "-20.0"))
        ui.click(directOutput)
        ui.node(tr("settings.hifi.usb_uac.status.disabled"))
    }

    @Test
    fun aboutShowsTheBuild() {
        ui.click(tr("player.open_settings"))
        ui.click(tr("settings.about"))
        // The build line must carry the commit and its time, and back from about must return to
        // settings rather than the start page.
        ui.node(tr("about.build", LazerBuildInfo.commit, LazerBuildInfo.commitTime))
        ui.click(tr("common.back"))
        assertFalse(c.isAboutVisible)
        assertTrue(c.isSettingsVisible)
    }
}
