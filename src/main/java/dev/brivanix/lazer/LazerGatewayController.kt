package dev.brivanix.lazer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import dev.brivanix.lazer.gateway.GatewaySessionStore
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaylistVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LazerGatewayController(
    private val device: LazerDevice,
) {
    /**
     * QR_POLL_INTERVAL_MILLIS is 1800 ms, which is 1.8 s between QR polls.
     */
    companion object {
        private const val QR_POLL_INTERVAL_MILLIS = 1800L
        private const val PLAYLIST_PAGE_SIZE = 500
        private const val HOME_TRACKS_CACHE_ID = -101L
        private const val BACKGROUND_IMAGE_FILE = "lazer.background.png"
    }

    val player: LazerPlayer = device.player
    private val gatewaySessionStore: GatewaySessionStore = device.sessionStore
    /**
     * When the device supplies no gateway, the fallback shares the device's session store, so both
     * paths see the same saved session.
     */
    private val gateway = device.gateway ?: NeteaseMusicGateway(sessionStore = gatewaySessionStore)
    private val cache = device.cache
    val host = device.host
    val settings = device.settings
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started here.
     * Main.immediate runs work at once when the caller is already on the main thread, instead of
     * re-dispatching it, so the Compose state below is always written from the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var destination by mutableStateOf(LazerRootDestination.HOME)
        private set
    var isSettingsVisible by mutableStateOf(false)
        private set
    var isAboutVisible by mutableStateOf(false)
        private set
    /**
     * Each of these settings is read once, at construction. Later changes to settings show up here
     * only if the controller assigns the property again. The private setters leave the controller
     * as the only writer.
     */
    var isDark by mutableStateOf(settings.isDark)
        private set
    var useSystemMonetColors by mutableStateOf(settings.useSystemMonetColors)
        private set
    var palette by mutableStateOf(settings.palette)
        private set
    var backgroundImage by mutableStateOf<ImageBitmap?>(null)
        private set
    var backgroundMode by mutableStateOf(settings.backgroundMode)
        private set
    var backgroundAlpha by mutableStateOf(settings.backgroundAlpha)
        private set
    var backgroundImageBlurEnabled by mutableStateOf(settings.backgroundImageBlurEnabled)
        private set
    var backgroundImageBlurIntensity by mutableStateOf(settings.backgroundImageBlurIntensity)
        private set
    var style by mutableStateOf(settings.style)
        private set
    /**
     * Computed on every read, so it follows style with no state of its own.
     */
    val themeEngine: LazerThemeEngine
        get() = style.themeEngine
    var language by mutableStateOf(settings.language)
        private set
    var lyricFollowDelayMillis by mutableStateOf(settings.lyricFollowDelayMillis)
        private set
    var lyricAnimationSpeed by mutableStateOf(settings.lyricAnimationSpeed)
        private set
    var wordLyricsEnabled by mutableStateOf(settings.wordLyricsEnabled)
        private set
    var lyricGlowEnabled by mutableStateOf(settings.lyricGlowEnabled)
        private set
    var lyricFontSizeSp by mutableIntStateOf(settings.lyricFontSizeSp)
        private set
    var showFullLyrics by mutableStateOf(settings.showFullLyrics)
        private set
    var audioQuality by mutableStateOf(settings.audioQuality)
        private set
    var replayGainMode by mutableStateOf(settings.replayGainMode)
        private set
    var exclusiveAudio by mutableStateOf(settings.exclusiveAudio)
        private set
    var equalizer by mutableStateOf(settings.equalizer)
        private set
    var playbackInterface by mutableStateOf(settings.playbackInterface)
        private set
    var audioReactiveLevels by mutableStateOf(settings.audioReactiveLevels)
        private set
    var hapticsEnabled by mutableStateOf(settings.hapticsEnabled)
        private set
    var libraryTipIndex by mutableIntStateOf(-1)
        private set

    /**
     * The mutable state holders stay private, so outside code cannot write them directly.
     */
    private val currentUserState = mutableStateOf<LazerUserProfile?>(null)
    private val featuredPlaylistsState = mutableStateOf<List<LazerPlaylist>>(emptyList())
    private val homeTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val userPlaylistsState = mutableStateOf<List<LazerPlaylist>>(emptyList())
    private val likedSongIdsState = mutableStateOf<Set<Long>>(emptySet())
    private val activePlaylistState = mutableStateOf<LazerPlaylist?>(null)
    private val activePlaylistTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val activeArtistState = mutableStateOf<LazerArtist?>(null)
    private val activeArtistTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isArtistLoadingState = mutableStateOf(false)
    private val isLoadingState = mutableStateOf(false)
    private val isPlaylistLoadingState = mutableStateOf(false)
    private val bannerMessageState = mutableStateOf<String?>(null)
    private val searchQueryState = mutableStateOf("")
    private val searchResultsState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isSearchingState = mutableStateOf(false)
    private val lyricsState = mutableStateOf<List<LazerLyricLine>>(emptyList())
    private val lyricsLoadingState = mutableStateOf(false)
    private val lyricsMessageState = mutableStateOf<String?>(null)
    private val isLoginVisibleState = mutableStateOf(false)
    private val loginMethodState = mutableStateOf(LazerLoginMethod.CAPTCHA)
    private val loginPhoneState = mutableStateOf("")
    private val loginCaptchaState = mutableStateOf("")
    private val loginPasswordState = mutableStateOf("")
    private val loginCookieState = mutableStateOf("")
    private val loginMessageState = mutableStateOf<String?>(null)
    private val isSendingCaptchaState = mutableStateOf(false)
    private val isSubmittingLoginState = mutableStateOf(false)
    private val captchaSentState = mutableStateOf(false)
    private val qrImageDataState = mutableStateOf<ByteArray?>(null)
    private val qrStateState = mutableStateOf(LazerQrLoginState.IDLE)
    private val isListenTogetherVisibleState = mutableStateOf(false)
    private val listenTogetherState = mutableStateOf<LazerListenTogetherState?>(null)
    private val isListenTogetherBusyState = mutableStateOf(false)
    private val listenTogetherErrorState = mutableStateOf<String?>(null)
    private var listenTogetherSequence = 1L
    private var listenTogetherVersions = emptyList<ListenTogetherPlaylistVersion>()
    private var listenTogetherQueue = emptyList<LazerTrack>()
    private var lastListenTogetherRoomQueueIds = emptyList<Long>()
    private var lastReportedQueueIds = emptyList<Long>()
    private var lastAppliedRemoteSequence = -1L
    private val isQueueSheetVisibleState = mutableStateOf(false)
    private val listenTogetherRoomQueueState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isCommentSheetVisibleState = mutableStateOf(false)
    private val commentsState = mutableStateOf(LazerSongCommentState())
    private val commentPages = mutableMapOf<Long, LazerSongCommentState>()
    private val replyTargetState = mutableStateOf<LazerSongComment?>(null)
    private val replyDraftState = mutableStateOf("")
    private val isReplySendingState = mutableStateOf(false)
    private val replyErrorState = mutableStateOf<String?>(null)

    private var lyricTrackId: Long? = null

    private var bootstrapJob: Job? = null
    private var searchJob: Job? = null
    private var lyricJob: Job? = null
    private var commentJob: Job? = null
    private var replyJob: Job? = null
    private var maintenanceJob: Job? = null
    private var postLoginSyncJob: Job? = null
    private var listenTogetherActionJob: Job? = null
    private var listenTogetherRefreshJob: Job? = null
    private var listenTogetherPlaylistState: ListenTogetherPlaybackState? = null
    /**
     * Starts at 0, the same as a heartbeat recorded at time zero.
     */
    private var lastHeartbeatMillis = 0L
    private var lastStablePlayback: LazerListenTogetherPlaybackKey? = null
    private var pendingListenTogetherInvitation: String? = null
    private var pendingRemotePlayback: LazerListenTogetherPlaybackKey? = null
    private var hasCompletedBootstrap = false
    private var equalizerPreviewActive = false
    private var qrLoginJob: Job? = null
    private var playlistRequestGeneration = 0L
    private var playlistJob: Job? = null
    private var artistJob: Job? = null
    private var messageDismissJob: Job? = null

    /**
     * Order matters here. The language is switched before anything else in init, so every later
     * step sees the saved language. The player gets the exclusive-audio and interface settings
     * before any playback is started.
     */
    init {
        LazerI18n.switchLanguage(language)
        observeListenTogetherPlayback()
        player.updateExclusiveAudio(exclusiveAudio)
        // The player takes a Boolean here, and it is true only for SYSTEM_MEDIA.
        player.updatePlaybackInterface(playbackInterface == LazerPlaybackInterface.SYSTEM_MEDIA)
        // With Main.immediate, a controller built on the main thread starts this coroutine inside
        // init, running it until its first suspension. The three calls run one after another in
        // this one coroutine, so bootstrap begins only after translations and the background image
        // have returned. A failure stops the later steps but does not cancel the scope.
        scope.launch {
            loadLazerTranslations()
            loadBackgroundImage()
            bootstrap()
        }
    }

}
