/*
 * Holds every piece of UI state for the app and connects it to the player, the local cache, the
 * persisted settings and the music gateway. Each visible value sits in a Compose state with a
 * restricted setter. Public methods change that state directly or launch coroutines on one
 * main-thread supervisor scope, and for most kinds of work they keep the latest job so a new
 * request cancels the old one. Startup loads translations and the background image, then
 * bootstraps, and every login path ends in finishLogin, which cancels the bootstrap and starts a
 * sync. Listen-together reports local playback to the room as commands, while a polling loop
 * applies the room's state back, ordered by sequence numbers.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import dev.brivanix.lazer.gateway.AudioQuality
import dev.brivanix.lazer.gateway.GatewayHttpException
import dev.brivanix.lazer.gateway.GatewaySessionStore
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.Artist
import dev.brivanix.lazer.gateway.model.ListenTogetherInvite
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.ListenTogetherPlaylistVersion
import dev.brivanix.lazer.gateway.model.ListenTogetherRoomKind
import dev.brivanix.lazer.gateway.model.Playlist
import dev.brivanix.lazer.gateway.model.Song
import dev.brivanix.lazer.gateway.model.SongComment
import dev.brivanix.lazer.gateway.model.UserProfile
import dev.brivanix.lazer.gateway.model.incrementListenTogetherVersion
import dev.brivanix.lazer.gateway.model.isListenTogetherClosed
import dev.brivanix.lazer.gateway.model.listenTogetherCreatedRoomId
import dev.brivanix.lazer.gateway.model.listenTogetherPlaybackState
import dev.brivanix.lazer.gateway.model.listenTogetherRoomStatus
import dev.brivanix.lazer.gateway.model.mergeListenTogetherVersions
import dev.brivanix.lazer.gateway.model.parseListenTogetherInvite
import dev.brivanix.lazer.gateway.model.requireListenTogetherSuccess
import io.ktor.util.date.getTimeMillis
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * close() cancels the scope and then closes the cache and the gateway, so coroutines launched by
 * later calls on this controller would not run.
 */
class LazerGatewayController(
    private val device: LazerDevice,
) {
    companion object {
        /**
         * Wait between QR status checks in startQrLogin; even the first check happens only after
         * one full interval.
         */
        private const val QR_POLL_INTERVAL_MILLIS = 1800L
        private const val PLAYLIST_PAGE_SIZE = 500
        /**
         * Cache key for the public home track list; DAILY_TRACKS_ID has the same value, so public
         * and daily home tracks share one cache slot.
         */
        internal const val HOME_TRACKS_CACHE_ID = -101L
        internal const val BACKGROUND_IMAGE_FILE = "lazer.background.png"
        /**
         * loadAllPlaylistTracks requests this many tracks per page, for example offsets 0, 500 and
         * 1000.
         */
        private const val PLAYLIST_TRACK_PAGE_SIZE = 500
        /**
         * Upper bound on tracks kept for an open playlist; it applies both to cached tracks shown
         * at once and to the network load, which stops once this many distinct tracks are
         * collected.
         */
        internal const val PLAYLIST_TRACK_MAX_COUNT = 1000
        private const val DAILY_TRACKS_ID = -101L
        /**
         * playLocalAudioFiles keeps at most this many files after removing duplicate URIs; further
         * picks are dropped without a message.
         */
        private const val MaxLocalAudioFileCount = 1_000
    }

    val player: LazerPlayer = device.player
    private val gatewaySessionStore: GatewaySessionStore = device.sessionStore
    /**
     * Uses the device-provided gateway when there is one, otherwise a new gateway bound to the
     * same session store this controller holds.
     */
    internal val gateway = device.gateway ?: NeteaseMusicGateway(sessionStore = gatewaySessionStore)
    internal val cache = device.cache
    val host = device.host
    val settings = device.settings
    /**
     * With SupervisorJob, one failing child does not cancel its siblings or the scope.
     * Main.immediate keeps state writes on the main thread unless a block switches dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var destination by mutableStateOf(LazerRootDestination.HOME)
        private set
    var isSettingsVisible by mutableStateOf(false)
        private set
    var isAboutVisible by mutableStateOf(false)
        private set
    /**
     * Initial values come from the persisted settings; each update method below writes both this
     * state and the matching settings entry.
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
    val themeEngine: LazerThemeEngine
        get() = style.themeEngine
    var language by mutableStateOf(settings.language)
        private set
    var lyricFollowDelayMillis by mutableStateOf(settings.lyricFollowDelayMillis)
        private set
    /**
     * Starts at -1 so the first switch into the library shows tip 0 via nextLazerLibraryTipIndex.
     */
    var libraryTipIndex by mutableIntStateOf(-1)
        private set

    /**
     * Private state holders behind the properties with restricted setters further down; the UI
     * reads them through the public getters.
     */
    private val lyricAnimationSpeedState = mutableStateOf(settings.lyricAnimationSpeed)
    private val wordLyricsEnabledState = mutableStateOf(settings.wordLyricsEnabled)
    private val lyricGlowEnabledState = mutableStateOf(settings.lyricGlowEnabled)
    private val lyricFontSizeSpState = mutableIntStateOf(settings.lyricFontSizeSp)
    private val showFullLyricsState = mutableStateOf(settings.showFullLyrics)
    private val audioQualityState = mutableStateOf(settings.audioQuality)
    private val replayGainModeState = mutableStateOf(settings.replayGainMode)
    private val exclusiveAudioState = mutableStateOf(settings.exclusiveAudio)
    private val equalizerState = mutableStateOf(settings.equalizer)
    private val playbackInterfaceState = mutableStateOf(settings.playbackInterface)
    private val audioReactiveLevelsState = mutableStateOf(settings.audioReactiveLevels)
    private val hapticsEnabledState = mutableStateOf(settings.hapticsEnabled)
    private val currentUserState = mutableStateOf<UserProfile?>(null)
    private val featuredPlaylistsState = mutableStateOf<List<LazerPlaylist>>(emptyList())
    private val homeTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val userPlaylistsState = mutableStateOf<List<LazerPlaylist>>(emptyList())
    private val likedSongIdsState = mutableStateOf<Set<Long>>(emptySet())
    private val activePlaylistState = mutableStateOf<LazerPlaylist?>(null)
    private val activePlaylistTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val activeArtistState = mutableStateOf<Artist?>(null)
    private val activeArtistTracksState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isArtistLoadingState = mutableStateOf(false)
    private val isLoadingState = mutableStateOf(false)
    private val isPlaylistLoadingState = mutableStateOf(false)
    private val bannerMessageState = mutableStateOf<String?>(null)
    private val searchQueryState = mutableStateOf("")
    private val searchResultsState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isSearchingState = mutableStateOf(false)
    private val lyricsState = mutableStateOf<List<TimedLyricLine>>(emptyList())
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
    private val qrImageDataState = mutableStateOf<String?>(null)
    private val qrStateState = mutableStateOf(LazerQrLoginState.IDLE)
    private val isListenTogetherVisibleState = mutableStateOf(false)
    private val listenTogetherState = mutableStateOf<LazerListenTogetherState?>(null)
    private val isListenTogetherBusyState = mutableStateOf(false)
    private val listenTogetherErrorState = mutableStateOf<String?>(null)
    /**
     * Next clientSequence for an outgoing play command. Each poll raises it past the room's last
     * sequence, so local commands follow the highest sequence seen so far.
     */
    private var listenTogetherSequence = 1L
    /**
     * Per-user playlist versions merged from the room; reportPlaybackCommand increments the
     * current user's entry before it replaces the room playlist.
     */
    private var listenTogetherVersions = emptyList<ListenTogetherPlaylistVersion>()
    /**
     * Set by every play call, inside a session or not. It is the queue reported to a room and one
     * of the lookup sources in loadListenTogetherTracks.
     */
    private var listenTogetherQueue = emptyList<LazerTrack>()
    /**
     * Room track ids last turned into listenTogetherRoomQueue, so the track lookup reruns only
     * when the room's list changes.
     */
    private var lastListenTogetherRoomQueueIds = emptyList<Long>()
    /**
     * Ids last sent in a REPLACE sync or adopted from a remote apply; reportPlaybackCommand skips
     * the sync when the new ids equal these.
     */
    private var lastReportedQueueIds = emptyList<Long>()
    /**
     * Highest remote clientSequence already handled; -1 lets the first remote state with sequence
     * 0 or more through.
     */
    private var lastAppliedRemoteSequence = -1L
    private val isQueueSheetVisibleState = mutableStateOf(false)
    private val listenTogetherRoomQueueState = mutableStateOf<List<LazerTrack>>(emptyList())
    private val isCommentSheetVisibleState = mutableStateOf(false)
    private val commentsState = mutableStateOf(LazerSongCommentState())
    /**
     * Last loaded comment state per song id, so reopening a song's comments shows them at once
     * while a fresh first page loads.
     */
    private val commentPages = mutableMapOf<Long, LazerSongCommentState>()
    private val replyTargetState = mutableStateOf<SongComment?>(null)
    private val replyDraftState = mutableStateOf("")
    private val isReplySendingState = mutableStateOf(false)
    private val replyErrorState = mutableStateOf<String?>(null)

    /**
     * Track whose lyrics were last published to the host, so clearLyrics can publish an empty list
     * under that same id.
     */
    private var lyricTrackId: Long? = null

    /**
     * Handles to the latest coroutine of each kind; most starters cancel the stored job before
     * replacing it.
     */
    private var bootstrapJob: Job? = null
    private var searchJob: Job? = null
    private var lyricJob: Job? = null
    private var commentJob: Job? = null
    private var replyJob: Job? = null
    private var maintenanceJob: Job? = null
    private var postLoginSyncJob: Job? = null
    private var listenTogetherActionJob: Job? = null
    private var listenTogetherRefreshJob: Job? = null
    /**
     * Last playback state read from the room playlist; it supplies the play mode and target song
     * id for outgoing commands.
     */
    private var listenTogetherPlaylistState: ListenTogetherPlaybackState? = null
    /**
     * Time of the last successful heartbeat; the value 0 makes the first poll that has a track
     * send one immediately.
     */
    private var lastHeartbeatMillis = 0L
    internal var lastStablePlayback: LazerListenTogetherPlaybackKey? = null
    /**
     * Holds an invitation until bootstrap and login are done; finishLogin replays it through
     * joinListenTogether, and closeListenTogether drops it.
     */
    internal var pendingListenTogetherInvitation: String? = null
    /**
     * Track and play state the player was just told to reach by a remote command; set in
     * applyRemotePlayback and cleared by resetListenTogetherSession.
     */
    internal var pendingRemotePlayback: LazerListenTogetherPlaybackKey? = null
    /**
     * joinListenTogether only acts on an invitation once this is true; finishLogin sets it.
     */
    internal var hasCompletedBootstrap = false
    private var equalizerPreviewActive = false
    private var qrLoginJob: Job? = null
    /**
     * Bumped by openPlaylist and closePlaylist; loaders compare it with the value they captured
     * and drop results from a superseded request.
     */
    private var playlistRequestGeneration = 0L
    private var playlistJob: Job? = null
    private var artistJob: Job? = null
    private var messageDismissJob: Job? = null

    /**
     * Player configuration is applied synchronously here, before any network or disk work, which
     * is deferred to the coroutine launched at the end.
     */
    init {
        LazerI18n.switchLanguage(language)
        observeListenTogetherPlayback()
        player.updateExclusiveAudio(exclusiveAudio)
        player.updatePlaybackInterface(playbackInterface == LazerPlaybackInterface.SYSTEM_MEDIA)
        // The player resolves songs through this gateway and plays with the saved sound settings.
        player.attachGateway(gateway, settings)
        player.updateReplayGainMode(replayGainMode)
        player.updateEqualizer(equalizer)
        player.updateAudioLevels(audioReactiveLevels)
        // The three steps run one after another in a single coroutine, so bootstrap starts only
        // after translations and the background image have finished loading.
        scope.launch {
            loadLazerTranslations()
            loadBackgroundImage()
            bootstrap()
        }
    }

    var lyricAnimationSpeed: LyricAnimationSpeed
        get() = lyricAnimationSpeedState.value
        private set(value) {
            lyricAnimationSpeedState.value = value
        }
    var wordLyricsEnabled: Boolean
        get() = wordLyricsEnabledState.value
        private set(value) {
            wordLyricsEnabledState.value = value
        }
    var lyricGlowEnabled: Boolean
        get() = lyricGlowEnabledState.value
        private set(value) {
            lyricGlowEnabledState.value = value
        }
    var lyricFontSizeSp: Int
        get() = lyricFontSizeSpState.intValue
        private set(value) {
            lyricFontSizeSpState.intValue = value
        }
    var showFullLyrics: Boolean
        get() = showFullLyricsState.value
        private set(value) {
            showFullLyricsState.value = value
        }
    var audioQuality: AudioQuality
        get() = audioQualityState.value
        private set(value) {
            audioQualityState.value = value
        }
    var replayGainMode: LazerReplayGainMode
        get() = replayGainModeState.value
        private set(value) {
            replayGainModeState.value = value
        }
    var exclusiveAudio: Boolean
        get() = exclusiveAudioState.value
        private set(value) {
            exclusiveAudioState.value = value
        }
    var equalizer: LazerEqualizerState
        get() = equalizerState.value
        private set(value) {
            equalizerState.value = value
        }
    var playbackInterface: LazerPlaybackInterface
        get() = playbackInterfaceState.value
        private set(value) {
            playbackInterfaceState.value = value
        }
    var audioReactiveLevels: Boolean
        get() = audioReactiveLevelsState.value
        private set(value) {
            audioReactiveLevelsState.value = value
        }
    var hapticsEnabled: Boolean
        get() = hapticsEnabledState.value
        private set(value) {
            hapticsEnabledState.value = value
        }

    /**
     * Derived from playbackInterface; updateIndependentPlayback maps true to INDEPENDENT and false
     * to SYSTEM_MEDIA.
     */
    val independentPlayback: Boolean get() = playbackInterface == LazerPlaybackInterface.INDEPENDENT

    var currentUser: UserProfile?
        get() = currentUserState.value
        internal set(value) {
            currentUserState.value = value
        }
    var featuredPlaylists: List<LazerPlaylist>
        get() = featuredPlaylistsState.value
        internal set(value) {
            featuredPlaylistsState.value = value
        }
    var homeTracks: List<LazerTrack>
        get() = homeTracksState.value
        internal set(value) {
            homeTracksState.value = value
        }
    var userPlaylists: List<LazerPlaylist>
        get() = userPlaylistsState.value
        internal set(value) {
            userPlaylistsState.value = value
        }
    var likedSongIds: Set<Long>
        get() = likedSongIdsState.value
        internal set(value) {
            likedSongIdsState.value = value
        }
    var activePlaylist: LazerPlaylist?
        get() = activePlaylistState.value
        private set(value) {
            activePlaylistState.value = value
        }
    var activePlaylistTracks: List<LazerTrack>
        get() = activePlaylistTracksState.value
        internal set(value) {
            activePlaylistTracksState.value = value
        }
    var activeArtist: Artist?
        get() = activeArtistState.value
        private set(value) {
            activeArtistState.value = value
        }
    var activeArtistTracks: List<LazerTrack>
        get() = activeArtistTracksState.value
        private set(value) {
            activeArtistTracksState.value = value
        }
    var isArtistLoading: Boolean
        get() = isArtistLoadingState.value
        private set(value) {
            isArtistLoadingState.value = value
        }
    var loading: Boolean
        get() = isLoadingState.value
        internal set(value) {
            isLoadingState.value = value
        }
    var isPlaylistLoading: Boolean
        get() = isPlaylistLoadingState.value
        internal set(value) {
            isPlaylistLoadingState.value = value
        }
    private var bannerMessage: String?
        get() = bannerMessageState.value
        set(value) {
            bannerMessageState.value = value
        }

    // A new message replaces the current one and clears itself after 15 seconds.
    var message: String?
        get() = bannerMessage
        internal set(value) {
            // The old timer is cancelled first so it cannot clear this newer message when it
            // fires.
            messageDismissJob?.cancel()
            messageDismissJob = null
            bannerMessage = value
            if (value != null) {
                messageDismissJob = scope.launch {
                    delay(MESSAGE_BANNER_DURATION_MILLIS)
                    // Writes bannerMessage rather than message, so clearing does not start another
                    // timer.
                    bannerMessage = null
                    messageDismissJob = null
                }
            }
        }

    var searchQuery: String
        get() = searchQueryState.value
        private set(value) {
            searchQueryState.value = value
        }
    var searchResults: List<LazerTrack>
        get() = searchResultsState.value
        internal set(value) {
            searchResultsState.value = value
        }
    var searching: Boolean
        get() = isSearchingState.value
        internal set(value) {
            isSearchingState.value = value
        }
    var lyrics: List<TimedLyricLine>
        get() = lyricsState.value
        private set(value) {
            lyricsState.value = value
        }
    var lyricsLoading: Boolean
        get() = lyricsLoadingState.value
        private set(value) {
            lyricsLoadingState.value = value
        }
    var lyricsMessage: String?
        get() = lyricsMessageState.value
        private set(value) {
            lyricsMessageState.value = value
        }
    var loginVisible: Boolean
        get() = isLoginVisibleState.value
        private set(value) {
            isLoginVisibleState.value = value
        }
    var loginMethod: LazerLoginMethod
        get() = loginMethodState.value
        private set(value) {
            loginMethodState.value = value
        }
    var loginPhone: String
        get() = loginPhoneState.value
        private set(value) {
            loginPhoneState.value = value
        }
    var loginCaptcha: String
        get() = loginCaptchaState.value
        private set(value) {
            loginCaptchaState.value = value
        }
    var loginPassword: String
        get() = loginPasswordState.value
        private set(value) {
            loginPasswordState.value = value
        }
    var loginCookie: String
        get() = loginCookieState.value
        private set(value) {
            loginCookieState.value = value
        }
    var loginMessage: String?
        get() = loginMessageState.value
        private set(value) {
            loginMessageState.value = value
        }
    var sendingCaptcha: Boolean
        get() = isSendingCaptchaState.value
        private set(value) {
            isSendingCaptchaState.value = value
        }
    var submittingLogin: Boolean
        get() = isSubmittingLoginState.value
        private set(value) {
            isSubmittingLoginState.value = value
        }
    var captchaSent: Boolean
        get() = captchaSentState.value
        private set(value) {
            captchaSentState.value = value
        }
    var qrImageData: String?
        get() = qrImageDataState.value
        private set(value) {
            qrImageDataState.value = value
        }
    var qrState: LazerQrLoginState
        get() = qrStateState.value
        private set(value) {
            qrStateState.value = value
        }

    /**
     * A blank cookie is reported as null, so callers see either a usable value or nothing.
     */
    val currentSessionCookie: String? get() = gateway.sessionCookie?.takeIf { it.isNotBlank() }

    var isListenTogetherVisible: Boolean
        get() = isListenTogetherVisibleState.value
        private set(value) {
            isListenTogetherVisibleState.value = value
        }
    internal var listenTogether: LazerListenTogetherState?
        get() = listenTogetherState.value
        private set(value) {
            listenTogetherState.value = value
        }
    var listenTogetherBusy: Boolean
        get() = isListenTogetherBusyState.value
        private set(value) {
            isListenTogetherBusyState.value = value
        }
    var listenTogetherError: String?
        get() = listenTogetherErrorState.value
        private set(value) {
            listenTogetherErrorState.value = value
        }

    // Prefers the locally playing online song, then the room's track, then a fixed fallback song id.
    val listenTogetherShareUrl: String? get() {
        val room = listenTogether ?: return null
        return ListenTogetherInvite(
            roomId = room.roomId,
            inviterId = room.inviterId,
        ).shareUrl(
            player.snapshot.value.track?.takeIf { it.source == LazerTrackSource.GatewaySong }?.id
                ?: room.remoteTrackId
                ?: 1372188635L,
        )
    }

    fun openListenTogether() {
        isListenTogetherVisible = true
        listenTogetherError = null
    }

    /**
     * Only hides the sheet and leaves an active room running; dropping the pending invitation
     * stops finishLogin from replaying it later.
     */
    fun closeListenTogether() {
        isListenTogetherVisible = false
        listenTogetherError = null
        pendingListenTogetherInvitation = null
    }

    var isQueueSheetVisible: Boolean
        get() = isQueueSheetVisibleState.value
        private set(value) {
            isQueueSheetVisibleState.value = value
        }
    var listenTogetherRoomQueue: List<LazerTrack>
        get() = listenTogetherRoomQueueState.value
        private set(value) {
            listenTogetherRoomQueueState.value = value
        }

    fun openQueueSheet() {
        isQueueSheetVisible = true
    }

    fun closeQueueSheet() {
        isQueueSheetVisible = false
    }

    fun setPlayMode(mode: LazerPlayMode) {
        player.setPlayMode(mode)
    }

    fun playQueueAt(position: Int) {
        player.playAt(position)
    }

    fun removeFromQueue(position: Int) {
        player.removeAt(position)
    }

    fun moveInQueue(from: Int, to: Int) {
        player.moveTrack(from, to)
    }

    var isCommentSheetVisible: Boolean
        get() = isCommentSheetVisibleState.value
        private set(value) {
            isCommentSheetVisibleState.value = value
        }
    var comments: LazerSongCommentState
        get() = commentsState.value
        private set(value) {
            commentsState.value = value
        }

    fun openSongComments() {
        val track = player.snapshot.value.track ?: return
        // Comments are fetched only for online tracks; for a local file a message is shown
        // instead.
        if (track.source is LazerTrackSource.LocalFile) {
            message = tr("player.local.online_only")
            return
        }
        val id = track.id
        isCommentSheetVisible = true
        // Shows the cached state for this song if there is one, otherwise an empty loading state;
        // the request below reloads the first page in both cases.
        comments = commentPages[id] ?: LazerSongCommentState(id, true)
        requestSongComments(id, 0, false)
    }

    /**
     * Cancels an in-flight page load and discards any reply draft; the cached pages in
     * commentPages are kept.
     */
    fun closeSongComments() {
        isCommentSheetVisible = false
        commentJob?.cancel()
        cancelReply()
    }

    fun loadMoreSongComments() {
        val state = comments
        // The number of loaded comments is the next offset, so after two pages of 20 the next
        // request asks for offset 40. The guards prevent a second load from starting while one
        // runs.
        if (state.songId > 0L && state.hasMore && !state.isLoading && !state.isLoadingMore) {
            requestSongComments(state.songId, state.comments.size, true)
        }
    }

    fun retrySongComments() {
        val songId = comments.songId
        // Non-positive ids are never requested, which matches the guard in requestSongComments.
        if (songId <= 0L) return
        requestSongComments(songId, 0, false)
    }

    var replyTarget: SongComment?
        get() = replyTargetState.value
        private set(value) {
            replyTargetState.value = value
        }
    var replyDraft: String
        get() = replyDraftState.value
        private set(value) {
            replyDraftState.value = value
        }
    var replySending: Boolean
        get() = isReplySendingState.value
        private set(value) {
            isReplySendingState.value = value
        }
    var replyError: String?
        get() = replyErrorState.value
        private set(value) {
            replyErrorState.value = value
        }

    fun startReply(comment: SongComment) {
        // Replying needs a signed-in user; without one, the login sheet opens instead.
        if (currentUser == null) {
            openLogin()
            return
        }
        replyTarget = comment
        replyError = null
    }

    fun cancelReply() {
        replyTarget = null
        replyDraft = ""
        replyError = null
    }

    fun updateReplyDraft(value: String) {
        // Caps the draft at 500 characters; longer text is cut, not rejected.
        replyDraft = value.take(500)
    }

    fun sendReply() {
        val songId = comments.songId
        val target = replyTarget ?: return
        val content = replyDraft.trim()
        // Does nothing without a reply target or a loaded song, for a whitespace-only draft, or
        // while a reply is already sending.
        if (songId <= 0L || content.isEmpty() || replySending) return
        replySending = true
        replyError = null
        replyJob?.cancel()
        replyJob = scope.launch {
            val result = runCatching {
                gateway.replyToSongComment(songId, target.commentId, content)
            }
            // Cleared before the result is inspected, so sending is re-enabled after both success
            // and failure.
            replySending = false
            result.onSuccess {
                replyTarget = null
                replyDraft = ""
                message = tr("comment.reply_sent")
                // After a successful reply the first page is reloaded so the new reply can appear.
                requestSongComments(songId, offset = 0, append = false)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                replyError = tr("comment.reply_fail")
            }
        }
    }

    fun toggleCommentLiked(comment: SongComment) {
        val songId = comments.songId
        if (songId <= 0L) return
        if (currentUser == null) {
            openLogin()
            return
        }
        val nextLiked = !comment.liked
        // Update the UI right away; restored below if the request fails.
        patchComment(comment.commentId) {
            it.copy(
                likedCount = likeCountAfter(comment, nextLiked),
                liked = nextLiked,
            )
        }
        // The rollback restores the values from the comment passed in, not the patched ones, so a
        // failed request returns to the state shown before the tap.
        scope.launch {
            runCatching {
                gateway.setSongCommentLiked(songId, comment.commentId, nextLiked)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                patchComment(comment.commentId) {
                    it.copy(
                        likedCount = comment.likedCount,
                        liked = comment.liked,
                    )
                }
                message = tr("comment.like_fail")
            }
        }
    }

    /**
     * Adds or removes one like and never goes below zero: liking a comment with 5 likes gives 6,
     * and unliking one that shows 0 stays at 0.
     */
    private fun likeCountAfter(comment: SongComment, liked: Boolean): Int =
        (comment.likedCount + if (liked) 1 else -1).coerceAtLeast(0)

    /**
     * Applies the transform to every entry with this id in both the hot list and the regular list,
     * and keeps all other entries unchanged.
     */
    private fun patchComment(commentId: Long, transform: (SongComment) -> SongComment) {
        val state = comments
        val hotComments = state.hotComments.map {
            if (it.commentId == commentId) transform(it) else it
        }
        val allComments = state.comments.map {
            if (it.commentId == commentId) transform(it) else it
        }
        comments = state.copy(
            hotComments = hotComments,
            comments = allComments,
        )
    }

    private fun requestSongComments(songId: Long, offset: Int, append: Boolean) {
        if (songId <= 0L) return
        // Only one page request runs at a time; a new call cancels the previous one even when it
        // was for another song.
        commentJob?.cancel()
        commentJob = scope.launch {
            // isLoading is set only for a first-page load with nothing on screen, so a refresh
            // over existing comments keeps them visible.
            comments = comments.copy(
                songId = songId,
                isLoading = !append && comments.comments.isEmpty(),
                isLoadingMore = append,
                isEnded = false,
            )
            val result = runCatching {
                gateway.songComments(songId = songId, limit = COMMENT_PAGE_SIZE, offset = offset)
            }
            // Hot comments come only with the first page, and later pages keep the hot comments
            // already shown. When appending, the new page is concatenated, so 20 shown plus 20
            // fetched gives 40.
            result.onSuccess { page ->
                val updated = LazerSongCommentState(
                    songId = songId,
                    total = page.total,
                    hasMore = page.more,
                    hotComments = if (offset == 0) page.hotComments else comments.hotComments,
                    comments = if (append) comments.comments + page.comments else page.comments,
                )
                // The cache is updated even if the user switched songs in the meantime, so the
                // next open of this song shows these results.
                commentPages[songId] = updated
                // Only show the page if the user is still looking at this song.
                if (comments.songId == songId) comments = updated
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // On failure the loading flags are cleared and isEnded is set; nothing is written
                // if the job is no longer active or another song is on screen.
                if (isActive && comments.songId == songId) {
                    comments = comments.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        isEnded = true,
                    )
                }
            }
        }
    }


    fun createListenTogetherRoom(kind: ListenTogetherRoomKind) {
        val current = player.snapshot.value.track
        // Rooms can share only online songs, so a local current track or any local file in the
        // queue stops creation before login is checked.
        if (current?.source is LazerTrackSource.LocalFile) {
            message = tr("player.local.online_only")
            return
        }
        if (player.currentQueue().any { it.source is LazerTrackSource.LocalFile }) {
            message = tr("player.local.online_only")
            return
        }
        val user = currentUser ?: run {
            openLogin()
            return
        }
        // A new room action cancels any create, join or end that is still in flight.
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            listenTogetherBusy = true
            listenTogetherError = null
            runCatching {
                // Duo rooms are created without tracks. Multi rooms are seeded with the current
                // song, the following online ids from the local queue and the current position.
                val received = when (kind) {
                    ListenTogetherRoomKind.Duo -> gateway.listenTogetherCreateRoom()
                    ListenTogetherRoomKind.Multi -> {
                        val track = currentPlaybackTrack()
                            ?: error("no track to share")
                        val songId = track.id
                        val moreIds = upcomingTrackIds()
                        val timeMs = player.snapshot.value.positionMillis
                        gateway.listenTogetherCreateMultiRoom(songId, moreIds, timeMs)
                    }
                }
                received.requireListenTogetherSuccess()
                val roomId = received.listenTogetherCreatedRoomId() ?: error("room id missing")
                // The new room is checked before listenTogether is set, so a failed check leaves
                // no local session.
                gateway.listenTogetherRoomCheck(roomId).requireListenTogetherSuccess()
                listenTogether = 
                    LazerListenTogetherState(
                        roomId = roomId,
                        inviterId = user.userId,
                        isHost = true
                    )
                
                // Runs after listenTogether is set; resetListenTogetherSession takes the player's
                // current queue as the queue to report.
                resetListenTogetherSession()
                // A failed initial report does not abort room creation.
                runCatching { reportCurrentPlaybackToRoom(forceQueue = true) }
                startListenTogetherRefresh()
            }.onFailure {
                if (it is CancellationException) throw it
                listenTogetherError = tr("listen_together.create_fail")
            }
            listenTogetherBusy = false
        }
    }

    private fun currentPlaybackTrack(): LazerTrack? {
        return player.snapshot.value.track
    }

    private fun upcomingTrackIds(): List<Long> {
        // Returns the online ids after the current track in the local queue, without duplicates.
        // With A playing, the queue [A, B, local C, B, D] gives [B, D]. The list is empty when
        // there is no track or the track is not in the queue.
        val current = currentPlaybackTrack() ?: return emptyList()
        val currentId = current.id
        val queue = listenTogetherQueue
        if (queue.isEmpty()) return emptyList()
        val index = queue.indexOfFirst { it.id == currentId }
        if (index < 0) return emptyList()
        return queue.drop(index + 1)
            .filter { it.source == LazerTrackSource.GatewaySong }
            .map { it.id }
            .distinct()
    }

    fun joinListenTogetherRoom(roomId: String, inviterId: Long) {
        // Sends a direct join through the same invitation path as a pasted invite, encoded as the
        // room id and the inviter id separated by a space.
        joinListenTogether("$roomId $inviterId")
    }


    fun joinListenTogether(invitation: String) {
        if (player.snapshot.value.track?.source is LazerTrackSource.LocalFile ||
            player.currentQueue().any { it.source is LazerTrackSource.LocalFile }
        ) {
            message = tr("player.local.online_only")
            return
        }
        // Stored before the bootstrap and login checks, so finishLogin can replay the invitation
        // once the user is signed in.
        pendingListenTogetherInvitation = invitation
        isListenTogetherVisible = true
        if (!hasCompletedBootstrap) return
        if (currentUser == null) {
            openLogin()
            return
        }
        // Cleared before parsing, so an invalid invitation is not retried after a later login.
        pendingListenTogetherInvitation = null
        val parsed = parseListenTogetherInvite(invitation) ?: run {
            listenTogetherError = tr("listen_together.invalid_invite")
            return
        }
        isListenTogetherVisible = true
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            listenTogetherBusy = true
            listenTogetherError = null
            runCatching {
                requireListenTogetherSuccess(gateway.listenTogetherAccept(parsed.roomId, parsed.inviterId))
                requireListenTogetherSuccess(gateway.listenTogetherRoomCheck(parsed.roomId))
                // The joiner is recorded as non-host with the inviter's id. Unlike room creation,
                // no initial playback is reported, so the room's state drives the joiner through
                // the refresh loop.
                listenTogether = LazerListenTogetherState(parsed.roomId, parsed.inviterId, false)
                resetListenTogetherSession()
                startListenTogetherRefresh()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                listenTogetherError = tr("listen_together.join_fail")
            }
            listenTogetherBusy = false
        }
    }

    fun endListenTogetherRoom() {
        val roomId = listenTogether?.roomId ?: return
        listenTogetherActionJob?.cancel()
        listenTogetherActionJob = scope.launch {
            listenTogetherBusy = true
            listenTogetherError = null
            runCatching {
                requireListenTogetherSuccess(gateway.listenTogetherEnd(roomId))
            }.onSuccess {
                // Local session state is cleared only after the gateway confirms the end; on
                // failure the room stays active locally and an error is shown.
                clearListenTogetherSession()
                isListenTogetherVisible = false
                message = tr("listen_together.ended")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                listenTogetherError = tr("listen_together.end_fail")
            }
            listenTogetherBusy = false
        }
    }

    fun play(queue: List<LazerTrack>, track: LazerTrack) {
        // The queue is de-duplicated by id, keeping the first occurrence, and an empty queue
        // becomes just the chosen track. Local files are refused only while a room is active.
        val resolvedQueue = (queue.ifEmpty { listOf(track) }).distinctBy { it.id }
        if (listenTogether != null && resolvedQueue.any { it.source is LazerTrackSource.LocalFile }) {
            message = tr("player.local.online_only")
            return
        }

        // Kept so later reports to a room and remote track lookups use this same queue.
        listenTogetherQueue = resolvedQueue
        player.play(resolvedQueue, track)
    }

    fun playLocalAudioFiles(files: List<LazerPickedAudioFile>) {
        if (files.isEmpty()) return
        if (listenTogether != null) {
            message = tr("player.local.online_only")
            return
        }

        // Duplicate URIs are removed before the cap, so 1,500 distinct files keep the first 1,000.
        // A blank title falls back to the URI's last path segment, then to a fixed label, and each
        // track gets a fresh local id.
        val tracks = files
            .distinctBy { it.uri }
            .take(MaxLocalAudioFileCount)
            .map { file ->
                file.toLazerTrack(
                    id = LazerLocalTrackIdentity.nextId(),
                    title = file.title.ifBlank { file.uri.substringAfterLast('/').ifBlank { "Audio file" } },
                )
            }

        if (tracks.isNotEmpty()) {
            listenTogetherQueue = tracks
            player.play(tracks, tracks.first())
        }
    }

    fun handleLocalAudioPickerResult(result: LazerLocalAudioPickerResult) {
        // Plays whatever files were read, then reports problems; when both kinds occur only the
        // import failure message is shown.
        playLocalAudioFiles(result.files)
        when {
            result.failedFileCount > 0 -> {
                message = tr("player.local.import_failed")
            }

            result.unsupportedFileCount > 0 -> {
                message = tr("player.local.unsupported")
            }
        }
    }

    fun seekTo(positionMillis: Long) {
        // The reported position is the requested value, not one read back from the player, and
        // report errors are ignored while the local seek stands.
        player.seekTo(positionMillis)
        val snapshot = player.snapshot.value
        scope.launch {
            if (listenTogether != null) {
                runCatching {
                    reportPlaybackCommand("SEEK", snapshot.copy(positionMillis = positionMillis))
                }
            }
        }
    }


    // Polls the room status and playlist, sends heartbeats and marks the session as
    // reconnecting after failures, until the session ends or the scope is cancelled.
    private fun startListenTogetherRefresh() {
        listenTogetherRefreshJob?.cancel()
        listenTogetherRefreshJob =
            scope.launch {
                // Counts polls in a row that report the user as outside the room; one such poll is
                // tolerated, and the second in a row ends the session.
                var consecutiveNotInRoom = 0
                while (isActive) {
                    // The session is read at the top of each pass, so clearing listenTogether
                    // elsewhere stops the loop at its next pass.
                    val state = listenTogether ?: break
                    try {
                        val status = gateway.listenTogetherStatus()
                        if (status.isListenTogetherClosed()) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        status.requireListenTogetherSuccess()
                        val roomStatus = status.listenTogetherRoomStatus()
                        if (roomStatus != null && !roomStatus.inRoom) {
                            consecutiveNotInRoom += 1
                            if (consecutiveNotInRoom >= 2) {
                                clearListenTogetherSession()
                                message = tr("listen_together.closed_remote")
                                break
                            }
                        } else {
                            consecutiveNotInRoom = 0
                        }
                        // The playlist is still fetched after the first not-in-room poll, keeping
                        // playback in sync until a second poll confirms.
                        val playlist = gateway.listenTogetherPlaylist(state.roomId)
                        if (playlist.isListenTogetherClosed()) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        playlist.requireListenTogetherSuccess()
                        val playback = playlist.listenTogetherPlaybackState()
                        if (playback != null) {
                            listenTogetherPlaylistState = playback
                            // Local version bumps are merged with the room's. The sequence is
                            // raised to one past the room's: a room sequence of 41 makes the next
                            // local command 42 unless the local counter is already higher.
                            listenTogetherVersions =
                                mergeListenTogetherVersions(
                                    listenTogetherVersions,
                                    playback.versions,
                                )
                            listenTogetherSequence =
                                maxOf(listenTogetherSequence, playback.clientSequence + 1)
                            // applyRemotePlayback may load tracks and restart the player; any
                            // exception there falls to the catch below and marks the connection
                            // RECONNECTING.
                            applyRemotePlayback(playback)
                            // The room queue for the sheet is rebuilt only when the id list
                            // changes, using at most 1000 ids. A failed lookup keeps the previous
                            // queue, and those ids are not retried until the list changes again.
                            if (playback.trackIds != lastListenTogetherRoomQueueIds) {
                                lastListenTogetherRoomQueueIds = playback.trackIds
                                val queueTracks =
                                    runCatching { loadListenTogetherTracks(playback.trackIds.take(1000)) }
                                        .getOrNull()
                                if (queueTracks != null) listenTogetherRoomQueue = queueTracks
                            }
                        }
                        // Participants and the remote track keep their previous values when this
                        // poll did not supply them.
                        val participants = roomStatus?.participants ?: state.participants
                        val targetSong = playback?.targetSongId?.takeIf { it > 0 }
                        // Each successful pass marks the connection CONNECTED again, which ends a
                        // RECONNECTING state set by an earlier failure.
                        listenTogether =
                            state.copy(
                                connection = LazerListenTogetherConnection.CONNECTED,
                                participants = participants,
                                remoteTrackId = targetSong ?: state.remoteTrackId,
                            )
                        val now = getTimeMillis()
                        val snapshot = player.snapshot.value
                        val track = snapshot.track
                        // Heartbeats need a loaded track and at least 10 seconds since the last
                        // success; with 3-second polls, that is about every fourth pass.
                        if (track != null && now - lastHeartbeatMillis >= LISTEN_TOGETHER_HEARTBEAT_MILLIS) {
                            val heartbeat =
                                gateway.listenTogetherHeartbeat(
                                    roomId = state.roomId,
                                    trackId = track.id,
                                    action = if (snapshot.isPlaying) "PLAY" else "PAUSE",
                                    progressMillis = snapshot.positionMillis,
                                )
                            if (heartbeat.isListenTogetherClosed()) {
                                clearListenTogetherSession()
                                message = tr("listen_together.closed_remote")
                                break
                            }
                            heartbeat.requireListenTogetherSuccess()
                            // Updated only after success, so a failed heartbeat is retried on the
                            // next pass.
                            lastHeartbeatMillis = now
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (error: Throwable) {
                        // A 488 status from any call ends the session locally, as a closed room
                        // does; other errors keep the session and only mark it RECONNECTING.
                        if (error is GatewayHttpException && error.statusCode == 488) {
                            clearListenTogetherSession()
                            message = tr("listen_together.closed_remote")
                            break
                        }
                        listenTogether =
                            state.copy(connection = LazerListenTogetherConnection.RECONNECTING)
                    }
                    // The delay follows every pass, failed ones included, so retries happen every
                    // 3 seconds.
                    delay(LISTEN_TOGETHER_REFRESH_MILLIS)
                }
            }
    }


    /**
     * Returns per-session bookkeeping to its start values. The local queue is re-read from the
     * player, so a new session reports what is queued now.
     */
    private fun resetListenTogetherSession() {
        listenTogetherSequence = 1L
        listenTogetherPlaylistState = null
        listenTogetherVersions = emptyList()
        listenTogetherQueue = player.currentQueue()
        listenTogetherRoomQueue = emptyList()
        lastListenTogetherRoomQueueIds = emptyList()
        lastReportedQueueIds = emptyList()
        lastAppliedRemoteSequence = -1L
        pendingRemotePlayback = null
        lastHeartbeatMillis = 0L
    }

    /**
     * Stops polling before dropping the room, then resets the bookkeeping. It makes no gateway
     * call; of the callers shown, only endListenTogetherRoom ends the room remotely first.
     */
    private fun clearListenTogetherSession() {
        listenTogetherRefreshJob?.cancel()
        listenTogetherRefreshJob = null
        listenTogether = null
        resetListenTogetherSession()
    }

    private fun observeListenTogetherPlayback() {
        // Runs for the controller's lifetime on its scope; the collector receives the controller
        // and this coroutine's scope.
        scope.launch {
            // Only a change of track, play state or preparing reaches the collector.
            PlaybackMappingFlow(player.snapshot)
                .distinctUntilChanged { old, new -> old.first == new.first && old.second == new.second }
                .collect(ListenTogetherPlaybackCollector(this@LazerGatewayController, this))
        }
    }

    /**
     * Reports the current track as a GOTO. After room creation forceQueue is true, so the room
     * playlist is replaced even if the ids match the last report.
     */
    private suspend fun reportCurrentPlaybackToRoom(forceQueue: Boolean) {
        val snapshot = player.snapshot.value
        if (snapshot.track == null) {
            return
        }
        reportPlaybackCommand(commandType = "GOTO", snapshot = snapshot, forceQueue = forceQueue)
    }

    internal suspend fun reportPlaybackCommand(
        commandType: String,
        snapshot: LazerPlaybackSnapshot,
        forceQueue: Boolean = false,
    ) {
        // Does nothing without a room or a track, or when the current track is a local file.
        val room = listenTogether ?: return
        val currentTrack = snapshot.track ?: return
        if (currentTrack.source is LazerTrackSource.LocalFile) {
            return
        }

        // Only online tracks are reported, so the queue [A, local L, B, A] sends the ids [A, B].
        val queue = listenTogetherQueue.ifEmpty { listOf(currentTrack) }
        val remoteQueue = queue.filter { it.source == LazerTrackSource.GatewaySong }
        if (remoteQueue.isEmpty()) {
            return
        }
        val ids = remoteQueue.map { it.id }.distinct()
        // The room playlist is replaced only when forced or when the reported queue changed.
        if (forceQueue || ids != lastReportedQueueIds) {
            // Without a signed-in user the whole report is skipped, including the play command
            // below.
            val currentUserId = currentUser?.userId ?: return
            val versions = listenTogetherVersions.incrementListenTogetherVersion(currentUserId)
            // The play mode comes from the room's last state, or ORDER_LOOP before the room has
            // reported one.
            gateway
                .listenTogetherSyncList(
                    room.roomId,
                    "REPLACE",
                    versions,
                    listenTogetherPlaylistState?.playMode ?: "ORDER_LOOP",
                    null,
                    -1,
                    ids,
                    ids,
                )
                .requireListenTogetherSuccess()
            // Versions and ids are stored only after the gateway accepts the list, so a failed
            // sync is retried on the next report.
            listenTogetherVersions = versions
            lastReportedQueueIds = ids
            // Waits 400 ms between replacing the list and sending the play command.
            delay(400)
        }

        // Reuses the room's last target song id, or -1 when none is known, while the current
        // track's id goes as targetTrackId.
        val targetSongId = listenTogetherPlaylistState?.targetSongId?.takeIf { it > 0 } ?: -1L
        // The sequence is incremented when the call is built, even if the command then fails, so
        // local numbers only grow.
        gateway
            .listenTogetherPlayCommand(
                roomId = room.roomId,
                commandType = commandType,
                progressMillis = snapshot.positionMillis,
                playStatus = if (snapshot.isPlaying) "PLAY" else "PAUSE",
                targetSongId = targetSongId,
                targetTrackId = currentTrack.id,
                clientSequence = listenTogetherSequence++,
            )
            .requireListenTogetherSuccess()
    }

    private suspend fun applyRemotePlayback(remote: ListenTogetherPlaybackState) {
        // Room states without a positive target song are ignored, and so are states whose sequence
        // is not newer than the last one handled.
        val targetTrackId = remote.targetSongId.takeIf { it > 0 } ?: return
        if (remote.clientSequence <= lastAppliedRemoteSequence) {
            return
        }

        val shouldPlay = remote.playStatus.equals("PLAY", ignoreCase = true)
        val snapshot = player.snapshot.value
        val sameTrackState = snapshot.track?.id == targetTrackId
        // Positions within 4 seconds of the remote progress count as already in sync.
        val sameState =
            sameTrackState &&
            snapshot.isPlaying == shouldPlay &&
            kotlin.math.abs(snapshot.positionMillis - remote.progressMillis) < LISTEN_TOGETHER_SEEK_TOLERANCE_MILLIS
        // The sequence is recorded before acting, so even if the loading or playing below fails,
        // the same remote state is not applied again.
        lastAppliedRemoteSequence = remote.clientSequence
        if (sameState) {
            return
        }

        // Recorded before the player is touched, and cleared again when nothing on the player
        // changes.
        pendingRemotePlayback = LazerListenTogetherPlaybackKey(targetTrackId, shouldPlay)
        if (sameTrackState) {
            // On the same track, a seek happens only for GOTO or SEEK commands at least 4 seconds
            // off: local 10,000 ms against remote 15,000 ms seeks, against 12,000 ms it does not.
            // Play or pause is then aligned.
            if (kotlin.math.abs(snapshot.positionMillis - remote.progressMillis) >= LISTEN_TOGETHER_SEEK_TOLERANCE_MILLIS &&
                remote.commandType.uppercase() in listOf("GOTO", "SEEK")
            ) {
                player.seekTo(remote.progressMillis)
            }
            if (shouldPlay && !snapshot.isPlaying) {
                player.resume()
            } else if (!shouldPlay && snapshot.isPlaying) {
                player.pause()
            } else {
                pendingRemotePlayback = null
            }
            return
        }

        // For another track, the whole queue is rebuilt from the room's ids, or from just the
        // target when that list is empty, and playback starts at the remote position. If the
        // target cannot be resolved, the player is left as it is.
        val ids = remote.trackIds.ifEmpty { listOf(targetTrackId) }
        val queue = loadListenTogetherTracks(ids)
        val startTrack = queue.firstOrNull { it.id == targetTrackId } ?: return
        listenTogetherQueue = queue
        // Adopting the room's ids means a following local report with the same list skips the
        // REPLACE sync.
        lastReportedQueueIds = ids
        player.play(
            tracks = queue,
            startTrack = startTrack,
            playWhenReady = shouldPlay,
            startPositionMillis = remote.progressMillis,
        )
    }


    // Resolves ids against already known tracks and fetches the rest in chunks of 200,
    // keeping the order of ids and dropping duplicates.
    private suspend fun loadListenTogetherTracks(ids: List<Long>): List<LazerTrack> {
        // Known tracks from the local queue, the home list, the open playlist and the open artist
        // are merged; later sources overwrite earlier ones with the same id.
        val loaded = buildMap {
            listenTogetherQueue
                .associateByTo(this) { it.id }
            homeTracks.associateByTo(this) { it.id }
            activePlaylistTracks.associateByTo(this) { it.id }
            activeArtistTracks.associateByTo(this) { it.id }
        }
        // Only unknown ids reach the network, so 450 missing ids become requests of 200, 200 and
        // 50.
        val missing = ids.filterNot(loaded::containsKey)
        val fetched = missing
            .chunked(200)
            .flatMap { chunk ->
                gateway.songDetails(chunk).songs.map { it.toLazerTrack() }
            }
            .associateBy { it.id }
        // Fetched details take precedence over known tracks; ids that are neither known nor
        // returned are dropped.
        return ids.mapNotNull { fetched[it] ?: loaded[it] }.distinctBy { it.id }
    }

    /**
     * Each update method from here on sets the UI state first and then persists the same value to
     * settings.
     */
    fun updatePalette(value: LazerPalette) {
        palette = value
        settings.palette = value
    }

    fun updateBackgroundAlpha(value: Float) {
        // Clamped to the range 0 to 1 before storing, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        backgroundAlpha = value.coerceIn(0f, 1f)
        settings.backgroundAlpha = backgroundAlpha
    }

    fun updateBackgroundMode(value: LazerBackgroundMode) {
        backgroundMode = value
        settings.backgroundMode = value
    }

    fun updateBackgroundImageBlurEnabled(enabled: Boolean) {
        backgroundImageBlurEnabled = enabled
        settings.backgroundImageBlurEnabled = enabled
    }

    fun updateBackgroundImageBlurIntensity(value: Float) {
        backgroundImageBlurIntensity =
            normalizeBackgroundImageBlurIntensity(value)
        settings.backgroundImageBlurIntensity = backgroundImageBlurIntensity
    }

    private suspend fun loadBackgroundImage() {
        // Decoding runs off the main thread; a missing or undecodable file leaves backgroundImage
        // null and does not touch the stored path or mode.
        val path = settings.backgroundImagePath ?: return
        val bitmap =
            withContext(Dispatchers.Default) {
                runCatching { host.decodeImageFile(path) }.getOrNull()
            }
        backgroundImage = bitmap
    }

    fun setBackgroundImage(source: String) {
        // The source is stored and then decoded before anything changes; if either step returns
        // null, the image, path and mode stay as they were. IMAGE mode is selected only on
        // success.
        scope.launch {
            val path =
                withContext(Dispatchers.Default) { storeBackgroundImage(source) }
                    ?: return@launch
            val bitmap =
                withContext(Dispatchers.Default) { decodeBackgroundImage(path) }
                    ?: return@launch
            backgroundImage = bitmap
            settings.backgroundImagePath = path
            updateBackgroundMode(LazerBackgroundMode.IMAGE)
        }
    }

    fun clearBackgroundImage() {
        // Settings are cleared at once and the file is deleted later, with a failed delete
        // ignored. Only IMAGE mode falls back to SOLID; other modes are kept.
        backgroundImage = null
        val path = settings.backgroundImagePath
        settings.backgroundImagePath = null
        if (backgroundMode == LazerBackgroundMode.IMAGE) {
            updateBackgroundMode(LazerBackgroundMode.SOLID)
        }
        if (path != null) {
            scope.launch {
                runCatching { host.deleteImportedImage(path) }
            }
        }
    }

    fun isSignedIn(): Boolean = currentUser != null

    fun selectDestination(value: LazerRootDestination) {
        // The library tip advances only when entering the library from another destination, not
        // when re-selecting it. Any selection also closes settings, about, the artist and the
        // playlist, and clears the banner.
        if (
            value == LazerRootDestination.LIBRARY &&
            destination != LazerRootDestination.LIBRARY
        ) {
            libraryTipIndex = nextLazerLibraryTipIndex(libraryTipIndex)
        }
        destination = value
        isSettingsVisible = false
        isAboutVisible = false
        closeArtist()
        closePlaylist()
        message = null
    }

    fun openSettings() {
        isSettingsVisible = true
    }

    fun closeSettings() {
        isSettingsVisible = false
        isAboutVisible = false
    }

    fun openAbout() {
        isAboutVisible = true
    }

    fun closeAbout() {
        isAboutVisible = false
    }

    fun toggleTheme() {
        isDark = !isDark
        settings.isDark = isDark
    }

    fun updateUseSystemMonetColors(enabled: Boolean) {
        useSystemMonetColors = enabled
        settings.useSystemMonetColors = enabled
    }

    fun updateStyle(value: LazerStyle) {
        style = value
        settings.style = value
    }

    fun updateLanguage(value: LazerLanguage) {
        // The banner and login messages are cleared because they hold text in the previous
        // language.
        if (language == value) return
        language = value
        LazerI18n.switchLanguage(value)
        settings.language = value
        message = null
        loginMessage = null
    }

    fun updateLyricFollowDelay(value: Long) {
        lyricFollowDelayMillis = normalizeLyricFollowDelayMillis(value)
        settings.lyricFollowDelayMillis = lyricFollowDelayMillis
    }

    fun updateLyricAnimationSpeed(value: LyricAnimationSpeed) {
        lyricAnimationSpeed = value
        settings.lyricAnimationSpeed = value
    }

    fun updateWordLyricsEnabled(enabled: Boolean) {
        wordLyricsEnabled = enabled
        settings.wordLyricsEnabled = enabled
    }

    fun updateLyricGlowEnabled(enabled: Boolean) {
        lyricGlowEnabled = enabled
        settings.lyricGlowEnabled = enabled
    }

    fun updateLyricFontSizeSp(value: Int) {
        lyricFontSizeSp = normalizeLyricFontSizeSp(value)
        settings.lyricFontSizeSp = lyricFontSizeSp
    }

    fun updateShowFullLyrics(enabled: Boolean) {
        showFullLyrics = enabled
        settings.showFullLyrics = enabled
    }

    fun updateAudioQuality(value: AudioQuality) {
        // Values outside lazerAudioQualityOptions are rejected without a message, and so are
        // repeats of the current value.
        if (
            value !in lazerAudioQualityOptions ||
            value == audioQuality
        ) {
            return
        }
        audioQuality = value
        settings.audioQuality = value
    }

    fun updateReplayGainMode(mode: LazerReplayGainMode) {
        // Each sound setting returns early when unchanged, so the player is reconfigured only on
        // real changes.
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
        // With a preview of A active, calling update with the stored state S still goes through:
        // the flag forces S back to the player and replaces the previewed A.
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
        equalizerPreviewActive = true
        player.updateEqualizer(state)
    }

    fun updateAudioReactiveLevels(enabled: Boolean) {
        if (audioReactiveLevels == enabled) return
        audioReactiveLevels = enabled
        settings.audioReactiveLevels = enabled
        player.updateAudioLevels(enabled)
    }


    fun updateHapticsEnabled(enabled: Boolean) {
        hapticsEnabled = enabled
        settings.hapticsEnabled = enabled
    }


    fun reportAudioLevelsPermissionDenied() {
        message = tr("settings.audio_levels.denied")
    }


    fun updateIndependentPlayback(enabled: Boolean) {
        val nextInterface = if (enabled) LazerPlaybackInterface.INDEPENDENT else LazerPlaybackInterface.SYSTEM_MEDIA
        if (playbackInterface == nextInterface) return
        playbackInterface = nextInterface
        settings.playbackInterface = nextInterface
        player.updatePlaybackInterface(nextInterface == LazerPlaybackInterface.SYSTEM_MEDIA)
    }


    fun isSongLiked(songId: Long): Boolean {
        return songId in likedSongIds
    }

    fun toggleSongLiked(track: LazerTrack) {
        if (track.source is LazerTrackSource.LocalFile) {
            message = tr("player.local.online_only")
            return
        }
        val userId = currentUser?.userId
        if (userId == null) {
            openLogin()
            return
        }

        // The set and its cache change before the request, so the liked state flips immediately.
        val wasLiked = track.id in likedSongIds
        val nextLiked = !wasLiked
        likedSongIds = if (nextLiked) likedSongIds + track.id else likedSongIds - track.id
        cache.saveLikedSongIds(userId, likedSongIds)

        scope.launch {
            val success = runCatching { gateway.updateSongLiked(track.id, userId, nextLiked) }.isSuccess
            // Roll back the optimistic update when the request fails.
            if (!success) {
                // The rollback re-applies the old membership of this one id to the current set, so
                // other ids changed in the meantime are kept.
                likedSongIds = if (wasLiked) likedSongIds + track.id else likedSongIds - track.id
                cache.saveLikedSongIds(userId, likedSongIds)
                message = tr("status.like_fail")
            }
        }
    }

    fun openPlaylist(playlist: LazerPlaylist) {
        // Bumping the generation invalidates any earlier load, whose results
        // isCurrentPlaylistRequest then drops.
        playlistRequestGeneration++
        val requestGeneration = playlistRequestGeneration
        playlistJob?.cancel()
        activePlaylist = playlist
        // Cached tracks show immediately, trimmed to the track cap, while the network load runs.
        val cachedTracks = cache.peekTracks(playlist.id).orEmpty().take(PLAYLIST_TRACK_MAX_COUNT)
        activePlaylistTracks = cachedTracks
        isPlaylistLoading = true
        playlistJob = scope.launch {
            LoadPlaylistAction(this@LazerGatewayController, playlist, cachedTracks, requestGeneration).run()
        }
    }

    fun closePlaylist() {
        // Also bumps the generation, so a load finishing after the close cannot fill the closed
        // view.
        playlistJob?.cancel()
        playlistRequestGeneration++
        activePlaylist = null
        activePlaylistTracks = emptyList()
        isPlaylistLoading = false
    }

    fun openArtist(artist: Artist) {
        // Non-positive ids are ignored, and the current artist view stays.
        if (artist.id <= 0) return
        artistJob?.cancel()
        activeArtist = artist
        activeArtistTracks = emptyList()
        isArtistLoading = true
        artistJob = scope.launch {
            try {
                // A failed detail request is tolerated and the artist that was passed in stays
                // shown; a failed top-songs request ends in the error message.
                val detail = runCatching { gateway.artistDetail(artist.id).data?.artist }.getOrNull()
                // Each step checks that this artist is still the one shown, since a newer
                // openArtist may have replaced it.
                if (activeArtist?.id != artist.id) return@launch
                detail?.let { activeArtist = it }
                val tracks = gateway.artistTopSongs(artist.id).songs.map { it.toLazerTrack() }
                if (activeArtist?.id == artist.id) {
                    activeArtistTracks = tracks
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (activeArtist?.id == artist.id) message = tr("artist.load_fail")
            } finally {
                // The loading flag is cleared only for the artist still shown; openArtist and
                // closeArtist set it themselves for their new state.
                if (activeArtist?.id == artist.id) isArtistLoading = false
            }
        }
    }

    fun closeArtist() {
        artistJob?.cancel()
        activeArtist = null
        activeArtistTracks = emptyList()
        isArtistLoading = false
    }

    fun saveArtwork(url: String, target: String, title: String, onSaved: (String?) -> Unit = {}) {
        // The callback runs after the banner is updated and receives the target path on success or
        // null on failure.
        scope.launch {
            message = tr("cover.save.saving")
            val saved = withContext(Dispatchers.Default) {
                saveArtworkTo(url, target)
            }
            message = if (saved) tr("cover.save.success", title) else tr("cover.save.fail")
            onSaved(if (saved) target else null)
        }
    }

    fun updateSearchQuery(value: String) {
        // Every change cancels the previous search; a blank query clears the results at once
        // without a request.
        searchQuery = value
        searchJob?.cancel()
        if (value.isBlank()) {
            searchResults = emptyList()
            searching = false
            return
        }
        searchJob = scope.launch {
            runSearch(value)
        }
    }

    fun loadLyrics(trackId: Long) {
        // A non-positive id clears the lyrics instead of loading them.
        if (trackId <= 0L) {
            clearLyrics()
            return
        }
        lyricJob?.cancel()
        lyricTrackId = trackId
        // Old lyrics are cleared and the host gets an empty list first, so a previous track's
        // lines are not shown while the new ones load.
        lyrics = emptyList()
        host.publishLyrics(trackId, emptyList())
        lyricsMessage = null
        lyricsLoading = true
        lyricJob = scope.launch {
            try {
                runCatching {
                    val response = gateway.preferredLyrics(trackId)
                    // Word-timed lyrics are preferred, and plain timed lyrics are used only when
                    // no word-timed lines parse; translation lines are merged into whichever set
                    // was chosen.
                    val preferredLines = parseTimedWordLyrics(response.yrc?.lyric)
                        .ifEmpty { parseTimedLrc(response.lrc?.lyric) }
                    val translationLines = parseTimedLrc(response.tlyric?.lyric)
                    val lines = mergeTimedLyrics(preferredLines, translationLines)
                    lyrics = lines
                    host.publishLyrics(trackId, lines)
                    lyricsMessage = if (lines.isEmpty()) tr("status.no_lyrics") else null
                }.onFailure {
                    lyrics = emptyList()
                    host.publishLyrics(trackId, emptyList())
                    lyricsMessage = tr("status.lyrics_fail")
                }
            } finally {
                lyricsLoading = false
            }
        }
    }

    fun clearLyrics() {
        lyricJob?.cancel()
        lyricJob = null
        // Publishes an empty list under the last id so the host drops what it showed, then forgets
        // the id.
        lyricTrackId?.let { host.publishLyrics(it, emptyList()) }
        lyricTrackId = null
        lyrics = emptyList()
        lyricsMessage = null
        lyricsLoading = false
    }

    fun openLogin() {
        // Always opens on captcha login, whatever method was used last.
        loginVisible = true
        loginMethod = LazerLoginMethod.CAPTCHA
        loginMessage = null
    }

    fun closeLogin() {
        // Stops QR polling and drops the cookie field, but the phone, captcha and password fields
        // are kept.
        loginVisible = false
        qrLoginJob?.cancel()
        qrState = LazerQrLoginState.IDLE
        qrImageData = null
        loginCookie = ""
        loginMessage = null
    }

    fun selectLoginMethod(method: LazerLoginMethod) {
        // Choosing QR starts a fresh code each time, even when QR is selected again; any other
        // method stops QR polling.
        loginMethod = method
        loginMessage = null
        if (method != LazerLoginMethod.QR_CODE) {
            qrLoginJob?.cancel()
            qrState = LazerQrLoginState.IDLE
            qrImageData = null
        } else {
            startQrLogin()
        }
    }

    fun updateLoginPhone(value: String) {
        loginPhone = value
        loginMessage = null
    }

    fun updateLoginCaptcha(value: String) {
        loginCaptcha = value
        loginMessage = null
    }

    fun updateLoginPassword(value: String) {
        loginPassword = value
        loginMessage = null
    }

    fun updateLoginCookie(value: String) {
        loginCookie = value
        loginMessage = null
    }

    fun sendCaptcha() {
        val phone = normalizedPhone() ?: run {
            loginMessage = tr("login.captcha.phone_required")
            return
        }
        scope.launch {
            sendingCaptcha = true
            loginMessage = null
            try {
                runCatching {
                    val response = gateway.sendCaptcha(phone)
                    // The code may arrive quoted, so quotes are trimmed before parsing; a code
                    // outside 200..299 or one that does not parse counts as a failure.
                    val code = response["code"]?.toString()?.trim('"')?.toIntOrNull()
                    check(code in 200..299) { tr("login.captcha.send_fail") }
                    captchaSent = true
                    loginMessage = tr("login.captcha.sent")
                }.onFailure {
                    loginMessage = tr("login.captcha.send_fail")
                }
            } finally {
                sendingCaptcha = false
            }
        }
    }

    fun submitCaptchaLogin() {
        // Phone and code are checked locally first, and the request runs only when both are
        // present.
        val phone = normalizedPhone() ?: run {
            loginMessage = tr("login.phone_required")
            return
        }
        if (loginCaptcha.isBlank()) {
            loginMessage = tr("login.code_required")
            return
        }
        scope.launch {
            submittingLogin = true
            loginMessage = null
            try {
                runCatching {
                    val response = gateway.loginWithPhoneCaptcha(phone, loginCaptcha.trim())
                    validateLogin(response.code, response.failureMessage)
                    finishLogin(response.profile)
                }.onFailure {
                    loginMessage = tr("login.captcha_fail")
                }
            } finally {
                submittingLogin = false
            }
        }
    }

    fun submitPasswordLogin() {
        val phone = normalizedPhone() ?: run {
            loginMessage = tr("login.phone_required")
            return
        }
        if (loginPassword.isBlank()) {
            loginMessage = tr("login.password_required")
            return
        }
        scope.launch {
            submittingLogin = true
            loginMessage = null
            try {
                runCatching {
                    // Password login passes the fixed "86" argument along with the normalized
                    // number.
                    val response = gateway.loginWithPhonePassword(phone, loginPassword, "86")
                    validateLogin(response.code, response.failureMessage)
                    finishLogin(response.profile)
                }.onFailure {
                    loginMessage = tr("login.password_fail")
                }
            } finally {
                submittingLogin = false
            }
        }
    }


    fun submitCookieLogin() {
        val cookie = loginCookie.trim()
        if (cookie.isBlank()) {
            loginMessage = tr("login.cookie.required")
            return
        }
        scope.launch {
            submittingLogin = true
            loginMessage = null
            try {
                val payload = gateway.loginWithCookie(cookie)
                // The cookie is accepted when either the profile or the account carries a valid id.
                if ((payload.data?.profile?.userId ?: 0L) <= 0L && (payload.data?.account?.id ?: 0L) <= 0L) {
                    throw IllegalStateException(tr("login.cookie.fail"))
                }
                // When only the account id is valid, the profile hint is null, so finishLogin
                // looks the user up through the login status.
                finishLogin(payload.data?.profile)
            } catch (e: Throwable) {
                loginMessage = tr("login.cookie.fail")
            } finally {
                submittingLogin = false
            }
        }
    }

    fun startQrLogin() {
        qrLoginJob?.cancel()
        qrLoginJob = scope.launch {
            qrState = LazerQrLoginState.CREATING
            qrImageData = null
            loginMessage = null
            runCatching {
                // A blank key or a missing image ends in the error state before polling starts.
                val key = gateway.createQrKey().data?.unikey.orEmpty().ifBlank { throw IllegalStateException(tr("login.qr_key_empty")) }
                val qr = gateway.createQrCode(key, dataUri = true).data
                qrImageData = qr?.qrimg
                if (qrImageData.isNullOrBlank()) throw IllegalStateException(tr("login.qr_empty"))
                qrState = LazerQrLoginState.WAITING_FOR_SCAN
                // Poll the QR status: 800 expired, 801 awaiting scan, 802 awaiting confirmation, 803 authorized.
                while (isActive) {
                    delay(QR_POLL_INTERVAL_MILLIS)
                    when (gateway.checkQrCode(key).code) {
                        // On success finishLogin gets no profile, so it resolves the user from the
                        // new session cookie.
                        803 -> { finishLogin(null); return@launch }
                        802 -> qrState = LazerQrLoginState.WAITING_FOR_CONFIRMATION
                        801 -> qrState = LazerQrLoginState.WAITING_FOR_SCAN
                        // Expiry and unknown codes end the loop; only a new startQrLogin call
                        // creates another code.
                        800 -> { qrState = LazerQrLoginState.EXPIRED; return@launch }
                        else -> { qrState = LazerQrLoginState.ERROR; loginMessage = tr("login.qr_fail"); return@launch }
                    }
                }
            }.onFailure { qrState = LazerQrLoginState.ERROR; loginMessage = tr("login.qr_gen_fail_retry") }
        }
    }

    fun logout() {
        // The listen-together session is dropped locally at once. In the coroutine, playback stops
        // and the session is logged out, cleared locally even if the gateway logout fails, and
        // public content is reloaded with its failure ignored.
        postLoginSyncJob?.cancel()
        listenTogetherActionJob?.cancel()
        clearListenTogetherSession()
        isListenTogetherVisible = false
        scope.launch {
            player.stopAndClearSession()
            runCatching { gateway.logoutSession() }.onFailure { gateway.clearSession() }
            currentUser = null
            cache.clearCurrentUser()
            userPlaylists = emptyList()
            likedSongIds = emptySet()
            destination = LazerRootDestination.HOME
            message = tr("status.logged_out")
            runCatching { loadPublicContent() }
        }
    }

    fun close() {
        postLoginSyncJob?.cancel()
        maintenanceJob?.cancel()
        listenTogetherActionJob?.cancel()
        listenTogetherRefreshJob?.cancel()
        scope.cancel()
        cache.close()
        gateway.close()
    }


    fun clearSongCache() {
        // Cache clearing shares maintenanceJob with the other maintenance actions, so starting one
        // cancels another that is still running.
        maintenanceJob?.cancel()
        maintenanceJob = scope.launch {
            val removed = withContext(Dispatchers.Default) { ClearSongCacheAction(this@LazerGatewayController).run() }
            message = tr(if (removed > 0) "status.songs_cleared" else "status.songs_empty")
        }
    }

    fun clearPlaylistCache() {
        maintenanceJob?.cancel()
        maintenanceJob = scope.launch {
            val removed = withContext(Dispatchers.Default) { ClearPlaylistCacheAction(this@LazerGatewayController).run() }
            message = tr(if (removed > 0) "status.playlists_cleared" else "status.playlists_empty")
        }
    }

    fun forceResync() {
        // Bootstrap and the post-login sync are cancelled before the forced reload, so only this
        // refresh writes the content. Signed-in users reload their own content, others reload the
        // public lists.
        maintenanceJob?.cancel()
        bootstrapJob?.cancel()
        postLoginSyncJob?.cancel()
        maintenanceJob = scope.launch {
            loading = true
            message = tr("status.resyncing")
            try {
                val profile = currentUser
                if (profile != null) {
                    loadSignedInContent(profile, forceRefresh = true)
                } else {
                    loadPublicContent(forceRefresh = true)
                }
                message = tr("status.resynced")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                message = tr("status.resync_fail")
            } finally {
                loading = false
            }
        }
    }

    /**
     * Shows the cached state first, then refreshes it from the gateway (see BootstrapLoad).
     */
    private fun bootstrap() {
        bootstrapJob?.cancel()
        // loading is set before the launch, so the UI shows loading even before BootstrapLoad
        // starts.
        loading = true
        bootstrapJob = scope.launch {
            BootstrapLoad(gateway, this@LazerGatewayController).run(this)
        }
    }

    internal suspend fun loadPublicContent(forceRefresh: Boolean = false) {
        // Loads 12 featured playlists, then the first 50 tracks of the first featured playlist as
        // home tracks. Empty results keep what is already shown; with no featured playlist at all,
        // the track step is skipped.
        val freshFeatured = withContext(Dispatchers.Default) {
            gateway.topPlaylists(limit = 12, useCache = forceRefresh).playlists.map { it.toLazerPlaylist() }
        }
        if (freshFeatured.isNotEmpty()) {
            featuredPlaylists = freshFeatured
            cache.saveFeaturedPlaylists(freshFeatured)
        }
        val playlist = featuredPlaylists.firstOrNull() ?: return
        val freshTracks = withContext(Dispatchers.Default) {
            gateway.playlistTracks(playlist = playlist.id, limit = 50, useCache = forceRefresh).songs.map { it.toLazerTrack() }
        }
        if (freshTracks.isNotEmpty()) {
            homeTracks = freshTracks
            // -101 is the cache key for the home track list
            cache.saveTracks(HOME_TRACKS_CACHE_ID, freshTracks)
        }
    }

    internal suspend fun restoreCachedSignedInContent(profile: UserProfile) {
        // Cached lists are read off the main thread and assigned together, so the signed-in view
        // appears before the network sync finishes.
        val cached = withContext(Dispatchers.Default) {
            LazerCachedSignedInContent(
                userPlaylists = cache.loadUserPlaylists(profile.userId),
                likedSongIds = cache.loadLikedSongIds(profile.userId)
            )
        }
        userPlaylists = cached.userPlaylists
        likedSongIds = cached.likedSongIds
    }

    internal suspend fun loadSignedInContent(
        profile: UserProfile,
        forceRefresh: Boolean = false
    ): Unit = supervisorScope {
        // The four requests run in parallel under supervisorScope. Results are applied in a fixed
        // order, and if an await throws, results applied before it remain while the rest are
        // skipped.
        val likedSongIdsRequest = async(Dispatchers.Default) {
            likedSongIdsRequest(profile, forceRefresh)
        }
        val userPlaylistsRequest = async(Dispatchers.Default) {
            userPlaylistsRequest(profile, forceRefresh)
        }
        val recommendedPlaylistsRequest = async(Dispatchers.Default) {
            recommendedPlaylistsRequest(forceRefresh)
        }
        val recommendedTracksRequest = async(Dispatchers.Default) {
            recommendedTracksRequest(forceRefresh)
        }

        // A null result keeps the current liked set, while an empty set is applied.
        likedSongIdsRequest.await()?.let {
            likedSongIds = it
            cache.saveLikedSongIds(profile.userId, it)
        }

        // Empty playlist results count as no data and keep the previous lists.
        userPlaylistsRequest.await().takeIf { it.isNotEmpty() }?.let {
            userPlaylists = it
            cache.saveUserPlaylists(profile.userId, it)
        }

        recommendedPlaylistsRequest.await().takeIf { it.isNotEmpty() }?.let {
            featuredPlaylists = it
            cache.saveFeaturedPlaylists(it)
        }

        val recommendedTracks = recommendedTracksRequest.await()
        if (recommendedTracks.isNotEmpty()) {
            homeTracks = recommendedTracks
            // Daily tracks are cached under DAILY_TRACKS_ID, which has the same value as
            // HOME_TRACKS_CACHE_ID.
            cache.saveTracks(DAILY_TRACKS_ID, recommendedTracks)
        } else if (homeTracks.isEmpty()) {
            // No daily tracks available and nothing shown yet: fall back to public content
            loadPublicContent(forceRefresh)
        }
    }

    internal suspend fun loadAllUserPlaylists(
        userId: Long,
        forceRefresh: Boolean = false
    ): List<LazerPlaylist> {
        // Pages by 50, using the number actually returned as the next offset, until the gateway
        // reports no more or a page is empty. Pages of 50, 50 and 12 use offsets 0, 50 and 100 and
        // give 112 playlists before de-duplication.
        val playlists = mutableListOf<LazerPlaylist>()
        var offset = 0
        do {
            val page = gateway.userPlaylists(userId, 50, offset, forceRefresh)
            playlists += page.playlist.map { it.toLazerPlaylist() }
            offset += page.playlist.size
        } while (page.more && page.playlist.isNotEmpty())
        return playlists.distinctBy(LazerPlaylist::id)
    }

    internal suspend fun loadAllPlaylistTracks(
        playlist: LazerPlaylist,
        requestGeneration: Long
    ): List<LazerTrack> {
        val loaded = mutableListOf<LazerTrack>()
        var offset = 0
        // Fetches pages of 500 and publishes the partial list after each one, so the view fills in
        // as pages arrive. It stops on an empty or short page or at 1000 distinct tracks; a
        // 1,200-track playlist is read at offsets 0 and 500 and keeps 1000.
        while (true) {
            val page = withContext(Dispatchers.Default) {
                gateway.playlistTracks(
                    playlist.id,
                    PLAYLIST_TRACK_PAGE_SIZE,
                    offset,
                    true
                ).songs.map { song -> song.toLazerTrack() }
            }
            // A superseded request returns an empty list and writes nothing, leaving the newer
            // request's tracks in place.
            if (!isCurrentPlaylistRequest(playlist.id, requestGeneration)) return emptyList()

            if (page.isEmpty()) break
            loaded += page
            val distinct = loaded.distinctBy { it.id }.take(PLAYLIST_TRACK_MAX_COUNT)
            activePlaylistTracks = distinct
            offset += page.size
            if (page.size < PLAYLIST_TRACK_PAGE_SIZE || distinct.size >= PLAYLIST_TRACK_MAX_COUNT) break
        }

        val result = loaded.distinctBy { it.id }.take(PLAYLIST_TRACK_MAX_COUNT)
        if (isCurrentPlaylistRequest(playlist.id, requestGeneration) && result.isNotEmpty()) {
            // Only a current, non-empty result is cached, so an aborted or empty load does not
            // overwrite cached tracks.
            cache.saveTracks(playlist.id, result)
        }
        return result
    }

    /**
     * Both the generation and the open playlist id must match, so either a newer open or a close
     * makes older requests stale.
     */
    internal fun isCurrentPlaylistRequest(playlistId: Long, requestGeneration: Long): Boolean =
        playlistRequestGeneration == requestGeneration &&
            activePlaylist?.id == playlistId


    internal suspend fun resolveCurrentUser(): UserProfile? {
        // No request is made without a session cookie. A login-status profile with a positive id
        // is used as is; otherwise the account id is looked up in the user details, and null is
        // returned when neither id is valid.
        if (gateway.sessionCookie.isNullOrBlank()) {
            return null
        }

        val status = gateway.loginStatus()
        status.data?.profile?.takeIf { it.userId > 0L }?.let { return it }
        val accountId = status.data?.account?.id?.takeIf { it > 0L } ?: return null
        return gateway.userDetail(accountId).profile
    }

    private suspend fun finishLogin(profileHint: UserProfile? = null) {
        // A hint without a positive id is ignored and the user is resolved from the session; if
        // that also fails, the check throws, and the calling login method turns the exception into
        // its error message.
        val profile = profileHint?.takeIf { it.userId > 0L } ?: resolveCurrentUser()
        check(profile != null && profile.userId > 0L) { tr("login.no_profile") }
        // The bootstrap is cancelled and awaited first, so its writes cannot overwrite the
        // signed-in state set below.
        bootstrapJob?.cancelAndJoin()
        bootstrapJob = null
        hasCompletedBootstrap = true
        currentUser = profile
        cache.saveCurrentUser(profile)
        restoreCachedSignedInContent(profile)
        loginPassword = ""
        loginCaptcha = ""
        loginCookie = ""
        loginVisible = false
        qrLoginJob = null
        qrState = LazerQrLoginState.IDLE
        qrImageData = null
        message = tr("status.login_success_syncing")
        // Replayed here because hasCompletedBootstrap and currentUser are now set, so
        // joinListenTogether gets past its checks.
        pendingListenTogetherInvitation?.let { pending ->
            pendingListenTogetherInvitation = null
            joinListenTogether(pending)
        }
        // The full network sync runs in its own job, so login finishes as soon as the cached state
        // is shown.
        postLoginSyncJob?.cancel()
        postLoginSyncJob = scope.launch {
            loading = true
            try {
                loadSignedInContent(profile)
                message = tr("status.synced")
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                message = tr("status.login_sync_later")
            } finally {
                loading = false
            }
        }
    }

    private fun validateLogin(code: Int, failureMessage: String?) {
        // Success needs both a 2xx code and a session cookie held by the gateway; the thrown
        // message is the server's when one is given.
        val hasCookie = !gateway.sessionCookie.isNullOrBlank()
        check(code in 200..299 && hasCookie) { failureMessage ?: tr("login.fail_check") }
    }

    private fun normalizedPhone(): String? {
        // Removes spaces and a leading "+86", then requires at least six characters, all digits:
        // "+86 138 0000 1111" becomes "13800001111", while "12-345" returns null.
        val value = loginPhone.replace(" ", "").removePrefix("+86")
        return value.takeIf { it.length >= 6 && it.all(Char::isDigit) }
    }

    // Any failure other than cancellation yields null.
    internal suspend fun <T> gatewayOrNull(request: suspend () -> T): T? = try {
        request()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        null
    }

}

const val LAZER_LIBRARY_TIP_COUNT = 10

/**
 * Cycles through 0 to 9; mod keeps the result non-negative, so -1 gives 0 and 9 wraps to 0.
 */
fun nextLazerLibraryTipIndex(current: Int): Int = (current + 1).mod(LAZER_LIBRARY_TIP_COUNT)

private const val COMMENT_PAGE_SIZE = 20
private const val MESSAGE_BANNER_DURATION_MILLIS = 15_000L
/**
 * Poll interval of the listen-together loop; heartbeats go out on polls at least 10 seconds apart.
 */
private const val LISTEN_TOGETHER_REFRESH_MILLIS = 3_000L
private const val LISTEN_TOGETHER_HEARTBEAT_MILLIS = 10_000L
private const val LISTEN_TOGETHER_SEEK_TOLERANCE_MILLIS = 4_000L

internal fun Song.toLazerTrack(): LazerTrack {
    val normalizedName = name.ifBlank { tr("track.unknown_song") }
    // Translations are trimmed, blank ones and ones equal to the title are dropped, and the rest
    // are de-duplicated and joined with " / ", with null when none remain. The name "A" with [" B
    // ", "A", "B"] gives "B".
    val rawTranslations = translations
        .map { it.trim() }
        .filter { it.isNotBlank() && it != name }
        .distinct()
        .joinToString(" / ")
        .ifBlank { null }
    val displayArtists = artists
        .joinToString(" / ") { it.name }
        .ifBlank { tr("track.unknown_artist") }
    // The display string includes every artist name, but artistRefs keep only entries with a
    // positive id and a non-blank name.
    val artistRefs = artists.filter { it.id > 0L && it.name.isNotBlank() }
    return LazerTrack(
        id = id,
        title = normalizedName,
        artist = displayArtists,
        album = album?.name.orEmpty(),
        durationMillis = durationMillis ?: 0L,
        coverUrl = normalizedArtworkUrl(album?.picUrl),
        artistRefs = artistRefs,
        rawTranslations = rawTranslations,
    )
}

/**
 * The subtitle is the creator's nickname, else the description, else a track-count label. The
 * cover is the first of the two URLs that normalizes to non-null. A playlist counts as the
 * liked-songs list by specialType 5 or by a fixed name suffix.
 */
internal fun Playlist.toLazerPlaylist(): LazerPlaylist = LazerPlaylist(
    id = id,
    title = name.ifBlank { tr("playlist.unnamed") },
    creator = creator?.nickname?.takeIf { it.isNotBlank() }
        ?: description?.takeIf { it.isNotBlank() }
        ?: tr("playlist.tracks", trackCount ?: 0),
    coverUrl = sequenceOf(coverImgUrl, picUrl).mapNotNull(::normalizedArtworkUrl).firstOrNull(),
    trackCount = trackCount ?: 0,
    isLikedSongsPlaylist = specialType == 5 || name.endsWith("喜欢的音乐"),
)
