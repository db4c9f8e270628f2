package dev.brivanix.lazer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.brivanix.lazer.gateway.AudioQuality
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.Artist
import dev.brivanix.lazer.gateway.model.ListenTogetherInvite
import dev.brivanix.lazer.gateway.model.SongComment
import dev.brivanix.lazer.gateway.model.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds UI-facing state as Compose state objects. Each public property reads its backing state, so
 * composables that read it recompose when it changes. Properties with private setters are changed
 * only inside this class; those with internal setters are also written from elsewhere in the
 * module.
 */
class LazerGatewayController {
    private var commentJob: Job? = null
    private var messageDismissJob: Job? = null
    internal var pendingListenTogetherInvitation: String? = null
    private val player: LazerPlayer
    internal val gateway: NeteaseMusicGateway
    private val scope: CoroutineScope
    private val lyricAnimationSpeedState: MutableState<LyricAnimationSpeed>
    private val wordLyricsEnabledState: MutableState<Boolean>
    private val lyricGlowEnabledState: MutableState<Boolean>
    /**
     * MutableIntState holds the Int without boxing.
     */
    private val lyricFontSizeSpState: MutableIntState
    private val showFullLyricsState: MutableState<Boolean>
    private val audioQualityState: MutableState<AudioQuality>
    private val replayGainModeState: MutableState<LazerReplayGainMode>
    private val exclusiveAudioState: MutableState<Boolean>
    private val equalizerState: MutableState<LazerEqualizerState>
    private val playbackInterfaceState: MutableState<LazerPlaybackInterface>
    private val audioReactiveLevelsState: MutableState<Boolean>
    private val hapticsEnabledState: MutableState<Boolean>
    private val currentUserState: MutableState<UserProfile?>
    private val featuredPlaylistsState: MutableState<List<LazerPlaylist>>
    private val homeTracksState: MutableState<List<LazerTrack>>
    private val userPlaylistsState: MutableState<List<LazerPlaylist>>
    private val likedSongIdsState: MutableState<Set<Long>>
    private val activePlaylistState: MutableState<LazerPlaylist?>
    private val activePlaylistTracksState: MutableState<List<LazerTrack>>
    private val activeArtistState: MutableState<Artist?>
    private val activeArtistTracksState: MutableState<List<LazerTrack>>
    private val isArtistLoadingState: MutableState<Boolean>
    private val isLoadingState: MutableState<Boolean>
    private val isPlaylistLoadingState: MutableState<Boolean>
    private val bannerMessageState: MutableState<String?>
    private val searchQueryState: MutableState<String>
    private val searchResultsState: MutableState<List<LazerTrack>>
    private val isSearchingState: MutableState<Boolean>
    private val lyricsState: MutableState<List<TimedLyricLine>>
    private val lyricsLoadingState: MutableState<Boolean>
    private val lyricsMessageState: MutableState<String?>
    private val isLoginVisibleState: MutableState<Boolean>
    private val loginMethodState: MutableState<LazerLoginMethod>
    private val loginPhoneState: MutableState<String>
    private val loginCaptchaState: MutableState<String>
    private val loginPasswordState: MutableState<String>
    private val loginCookieState: MutableState<String>
    private val loginMessageState: MutableState<String?>
    private val isSendingCaptchaState: MutableState<Boolean>
    private val isSubmittingLoginState: MutableState<Boolean>
    private val captchaSentState: MutableState<Boolean>
    private val qrImageDataState: MutableState<String?>
    private val qrStateState: MutableState<LazerQrLoginState>
    private val isListenTogetherVisibleState: MutableState<Boolean>
    private val listenTogetherState: MutableState<LazerListenTogetherState?>
    private val isListenTogetherBusyState: MutableState<Boolean>
    private val listenTogetherErrorState: MutableState<String?>
    private val isQueueSheetVisibleState: MutableState<Boolean>
    private val listenTogetherRoomQueueState: MutableState<List<LazerTrack>>
    private val isCommentSheetVisibleState: MutableState<Boolean>
    private val commentsState: MutableState<LazerSongCommentState>
    /**
     * Per-song cache of comment state, keyed by song id, read when the comment sheet opens.
     */
    private val commentPages: MutableMap<Long, LazerSongCommentState>
    private val replyTargetState: MutableState<SongComment?>
    private val replyDraftState: MutableState<String>
    private val isReplySendingState: MutableState<Boolean>
    private val replyErrorState: MutableState<String?>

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
     * Derived from playbackInterface on every read, so it changes whenever that setting does.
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
    var isLoading: Boolean
        get() = isLoadingState.value
        internal set(value) {
            isLoadingState.value = value
        }
    var isPlaylistLoading: Boolean
        get() = isPlaylistLoadingState.value
        internal set(value) {
            isPlaylistLoadingState.value = value
        }
    /**
     * Kept private so writes go through message, which keeps the dismiss timer in step with the
     * banner.
     */
    private var bannerMessage: String?
        get() = bannerMessageState.value
        set(value) {
            bannerMessageState.value = value
        }

    // A new message replaces the current one and clears itself after 15 seconds.
    var message: String?
        get() = bannerMessage
        /**
         * Any earlier dismiss timer is cancelled first; otherwise it would still fire and clear
         * this newer message before its own 15 seconds had passed.
         */
        internal set(value) {
            messageDismissJob?.cancel()
            messageDismissJob = null
            bannerMessage = value
            // Setting null clears the banner at once and starts no timer.
            if (value != null) {
                messageDismissJob = scope.launch {
                    delay(15000L)
                    // Reached only if no newer message cancelled this job during the delay.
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
    var isSearching: Boolean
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
    var isLoginVisible: Boolean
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
    var isSendingCaptcha: Boolean
        get() = isSendingCaptchaState.value
        private set(value) {
            isSendingCaptchaState.value = value
        }
    var isSubmittingLogin: Boolean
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
     * A blank cookie counts as no session, so callers get null rather than an empty string.
     */
    val currentSessionCookie: String? get() = gateway.sessionCookie?.takeIf { it.isNotBlank() }

    var isListenTogetherVisible: Boolean
        get() = isListenTogetherVisibleState.value
        private set(value) {
            isListenTogetherVisibleState.value = value
        }
    var listenTogether: LazerListenTogetherState?
        get() = listenTogetherState.value
        private set(value) {
            listenTogetherState.value = value
        }
    var isListenTogetherBusy: Boolean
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
        // With no room there is nothing to share, so the URL is null.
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
        // Opening clears an error left over from before but keeps any pending invitation.
        listenTogetherError = null
    }

    fun closeListenTogether() {
        isListenTogetherVisible = false
        listenTogetherError = null
        // Closing also drops any pending invitation; opening the panel leaves it untouched.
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

    /**
     * Queue positions are passed to the player unchanged; no range check is made here.
     */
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
        // Local files have no online comments, so only a message is shown and the sheet stays
        // closed.
        if (track.source is LazerTrackSource.LocalFile) {
            message = tr("player.local.online_only")
            return
        }
        val id = track.id
        isCommentSheetVisible = true
        // A cached state for this song is shown straight away, or a fresh one for the id if none
        // is cached. Either way the first page is then fetched again from offset 0 without
        // appending.
        comments = commentPages[id] ?: LazerSongCommentState(id, true)
        requestSongComments(id, 0, false)
    }

    fun closeSongComments() {
        isCommentSheetVisible = false
        // Cancels any comment request still running. The cached pages in commentPages are kept, so
        // the next open can show them at once.
        commentJob?.cancel()
        cancelReply()
    }

    fun loadMoreSongComments() {
        val state = comments
        // A song id of 0 or less marks a state with no song. Skipping while either load is running
        // stops a second request for the same offset.
        if (state.songId > 0L && state.hasMore && !state.loading && !state.loadingMore) {
            // The offset is the count already loaded. For example, with 20 comments loaded the
            // next request starts at 20 and its results are appended.
            requestSongComments(state.songId, state.comments.size, true)
        }
    }

    fun retrySongComments() {
        val songId = comments.songId
        // A retry starts over from offset 0 and replaces the list rather than appending to it.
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
    var isReplySending: Boolean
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
        // Replying needs a signed-in user. Without one, the login screen opens and no reply target
        // is set.
        if (currentUser == null) {
            openLogin()
            return
        }
        replyTarget = comment
        replyError = null
    }

    fun cancelReply() {
        // Resets every reply field, so the next reply starts with an empty draft and no error.
        replyTarget = null
        replyDraft = ""
        replyError = null
    }
}
