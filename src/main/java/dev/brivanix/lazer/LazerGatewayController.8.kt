package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.AudioQuality
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LazerGatewayController(
    private val player: LazerPlayer,
    private val settings: LazerSettingsStore,
    internal val gateway: NeteaseMusicGateway,
    private val scope: CoroutineScope,
) {
    private var equalizerPreviewActive = false
    private var listenTogetherQueue: List<LazerTrack> = emptyList()

    private companion object

    // Resolves ids against already known tracks and fetches the rest in chunks of 200,
    // keeping the order of ids and dropping duplicates.
    private suspend fun loadListenTogetherTracks(ids: List<Long>): List<LazerTrack> {
        val loaded = buildMap {
            listenTogetherQueue
                .associateByTo(this) { it.id }
            // Later sources overwrite earlier ones on the same id, so artist tracks win over
            // playlist, home and queue tracks.
            homeTracks.associateByTo(this) { it.id }
            activePlaylistTracks.associateByTo(this) { it.id }
            activeArtistTracks.associateByTo(this) { it.id }
        }
        // Only ids absent from every known list go to the gateway. An empty list makes no call,
        // since chunking it yields no chunks.
        val missing = ids.filterNot(loaded::containsKey)
        val fetched = missing
            .chunked(200)
            .flatMap { chunk ->
                gateway.songDetails(chunk).songs.map { it.toLazerTrack() }
            }
            .associateBy { it.id }
        // fetched wins over a known track with the same id. Ids found in neither map are dropped.
        return ids.mapNotNull { fetched[it] ?: loaded[it] }.distinctBy { it.id }
    }

    fun updatePalette(value: LazerPalette) {
        setPalette(value)
        settings.palette = value
    }

    fun updateBackgroundAlpha(value: Float) {
        // For example, 1.5 becomes 1.0, and the clamped value is what gets stored.
        backgroundAlpha = value.coerceIn(0f, 1f)
        settings.backgroundAlpha = backgroundAlpha
    }

    fun updateBackgroundMode(value: LazerBackgroundMode) {
        backgroundMode = value
        settings.backgroundMode = value
    }

    fun updateBackgroundImageBlurEnabled(enabled: Boolean) {
        setBackgroundImageBlurEnabled(enabled)
        settings.backgroundImageBlurEnabled = enabled
    }

    fun updateBackgroundImageBlurIntensity(value: Float) {
        backgroundImageBlurIntensity =
            normalizeBackgroundImageBlurIntensity(value)
        settings.backgroundImageBlurIntensity = backgroundImageBlurIntensity
    }

    private suspend fun loadBackgroundImage() {
        val path = settings.backgroundImagePath ?: return
        val bitmap =
            withContext(Dispatchers.Default) {
                runCatching { getHost().decodeImageFile(path) }.getOrNull()
            }
        // A failed decode yields null and clears the shown image, but the stored path stays.
        setBackgroundImage(bitmap)
    }

    fun setBackgroundImage(source: String) {
        scope.launch {
            val path =
                withContext(Dispatchers.Default) { importBackgroundImage(source) }
                    ?: return@launch
            val bitmap =
                withContext(Dispatchers.Default) { decodeBackgroundImage(path) }
                    ?: return@launch
            setBackgroundImage(bitmap)
            // The path is stored and the mode switched only after import and decode both succeed.
            // Otherwise the previous image and settings stay as they were.
            settings.backgroundImagePath = path
            updateBackgroundMode(LazerBackgroundMode.IMAGE)
        }
    }

    fun clearBackgroundImage() {
        setBackgroundImage(null)
        // The path is read before it is cleared so the imported file can still be deleted below.
        val path = settings.backgroundImagePath
        settings.backgroundImagePath = null
        // Other background modes are left as they are; only IMAGE falls back to SOLID.
        if (backgroundMode == LazerBackgroundMode.IMAGE) {
            updateBackgroundMode(LazerBackgroundMode.SOLID)
        }
        if (path != null) {
            scope.launch {
                // Deletion failures are ignored; the image is already cleared.
                runCatching { getHost().deleteImportedImage(path) }
            }
        }
    }

    fun isSignedIn(): Boolean = currentUser != null

    fun selectDestination(value: LazerRootDestination) {
        // The tip index advances only when entering the library from elsewhere, not when it is
        // selected again.
        if (
            value == LazerRootDestination.LIBRARY &&
            destination != LazerRootDestination.LIBRARY
        ) {
            libraryTipIndex = nextLazerLibraryTipIndex(libraryTipIndex)
        }
        destination = value
        setSettingsVisible(false)
        setAboutVisible(false)
        closeArtist()
        closePlaylist()
        setMessage(null)
    }

    fun openSettings() = setSettingsVisible(true)

    fun closeSettings() {
        setSettingsVisible(false)
        setAboutVisible(false)
    }

    fun openAbout() = setAboutVisible(true)

    fun closeAbout() = setAboutVisible(false)

    fun toggleTheme() {
        setDark(!isDark)
        settings.dark = isDark
    }

    fun updateUseSystemMonetColors(enabled: Boolean) {
        setUseSystemMonetColors(enabled)
        settings.useSystemMonetColors = enabled
    }

    fun updateStyle(value: LazerStyle) {
        setStyle(value)
        settings.style = value
    }

    fun updateLanguage(value: LazerLanguage) {
        // Returning early skips the language switch and keeps current messages.
        if (language == value) return
        language = value
        LazerI18n.switchLanguage(value)
        settings.language = value
        setMessage(null)
        setLoginMessage(null)
    }

    fun updateLyricFollowDelay(value: Long) {
        lyricFollowDelayMillis = normalizeLyricFollowDelayMillis(value)
        settings.lyricFollowDelayMillis = lyricFollowDelayMillis
    }

    fun updateLyricAnimationSpeed(value: LyricAnimationSpeed) {
        setLyricAnimationSpeed(value)
        settings.lyricAnimationSpeed = value
    }

    fun updateWordLyricsEnabled(enabled: Boolean) {
        setWordLyricsEnabled(enabled)
        settings.wordLyricsEnabled = enabled
    }

    fun updateLyricGlowEnabled(enabled: Boolean) {
        setLyricGlowEnabled(enabled)
        settings.lyricGlowEnabled = enabled
    }

    fun updateLyricFontSizeSp(value: Int) {
        lyricFontSizeSp = normalizeLyricFontSizeSp(value)
        settings.lyricFontSizeSp = lyricFontSizeSp
    }

    fun updateShowFullLyrics(enabled: Boolean) {
        setShowFullLyrics(enabled)
        settings.showFullLyrics = enabled
    }

    fun updateAudioQuality(value: AudioQuality) {
        // Values outside the offered options are ignored without any message.
        if (
            value !in lazerAudioQualityOptions ||
            value == audioQuality
        ) {
            return
        }
        setAudioQuality(value)
        settings.audioQuality = value
    }

    fun updateReplayGainMode(mode: LazerReplayGainMode) {
        if (replayGainMode == mode) return
        replayGainMode = mode
        settings.replayGainMode = mode
        player.updateReplayGainMode(mode)
    }

    fun updateExclusiveAudio(enabled: Boolean) {
        if (exclusiveAudio == enabled) return
        exclusiveAudio = enabled
        settings.exclusiveAudio = enabled
        player.updateExclusiveAudio(enabled)
    }

    fun updateEqualizer(state: LazerEqualizerState) {
        // A preview may have left the player on another state, so an equal state is still pushed
        // while a preview is active.
        if (equalizer == state && !equalizerPreviewActive) return
        equalizerPreviewActive = false
        equalizer = state
        settings.equalizer = state
        player.updateEqualizer(state)
    }

    /**
     * Pushes [state] to the player WITHOUT persisting it. After a preview, the next
     * [updateEqualizer] commits to settings even if its state equals the stored one.
     */
    fun previewEqualizer(state: LazerEqualizerState) {
        // equalizer and settings keep the committed state, so the next updateEqualizer compares
        // against that, not the preview.
        equalizerPreviewActive = true
        player.updateEqualizer(state)
    }

    fun updateAudioReactiveLevels(enabled: Boolean) {
        if (audioReactiveLevels == enabled) return
        audioReactiveLevels = enabled
        settings.audioReactiveLevels = enabled
        player.updateAudioLevels(enabled)
    }

}
