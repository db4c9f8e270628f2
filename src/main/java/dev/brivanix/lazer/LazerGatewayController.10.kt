package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in the class:
//   var lyrics: List<TimedLyricLine> (private set)
//   var lyricsLoading: Boolean (private set)
//   var lyricsMessage: String? (private set)
//   var loginVisible: Boolean (private set)
//   var loginMethod: LazerLoginMethod (private set)
//   var loginPhone: String (private set)
//   var loginCaptcha: String (private set)
//   var loginPassword: String (private set)
//   var loginCookie: String (private set)
//   var loginMessage: String? (private set)
//   var sendingCaptcha: Boolean (private set)
//   var submittingLogin: Boolean (private set)
//   var captchaSent: Boolean (private set)
//   var qrImageData: String? (private set)
//   var qrState: LazerQrLoginState (private set)
//   fun startQrLogin()
//   private suspend fun finishLogin(profileHint: UserProfile?)
//   private fun validateLogin(code: Int, failureMessage: String?)
//   private fun normalizedPhone(): String?
class LazerGatewayController(
    val host: LazerPlatformHost,
    private val scope: CoroutineScope,
) {
    private val gateway = NeteaseMusicGateway(host.store)
    private var lyricJob: Job? = null
    private var lyricTrackId: Long? = null
    private var qrLoginJob: Job? = null

    fun loadLyrics(trackId: Long) {
        // A non-positive id means no track, so lyrics are cleared instead of fetched.
        if (trackId <= 0L) {
            clearLyrics()
            return
        }
        // Only one lyric load runs at a time. Starting a new track cancels the previous request.
        lyricJob?.cancel()
        lyricTrackId = trackId
        lyrics = emptyList()
        // Publishing an empty list right away keeps the host from showing the previous track's
        // lines while the new request is in flight.
        host.publishLyrics(trackId, emptyList())
        lyricsMessage = null
        lyricsLoading = true
        lyricJob = scope.launch {
            try {
                runCatching {
                    val response = gateway.preferredLyrics(trackId)
                    // Word-timed lyrics are preferred. Plain LRC is used when the word-timed text
                    // is missing or parses to no lines.
                    val preferredLines = parseTimedWordLyrics(response.yrc?.lyric)
                        .ifEmpty { parseTimedLrc(response.lrc?.lyric) }
                    val translationLines = parseTimedLrc(response.tlyric?.lyric)
                    val lines = mergeTimedLyrics(preferredLines, translationLines)
                    lyrics = lines
                    host.publishLyrics(trackId, lines)
                    // An empty result is reported as no lyrics, not as a failure.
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
        // Only a track that was actually loaded gets an empty publish.
        lyricTrackId?.let { host.publishLyrics(it, emptyList()) }
        lyricTrackId = null
        lyrics = emptyList()
        lyricsMessage = null
        lyricsLoading = false
    }

    fun openLogin() {
        loginVisible = true
        loginMethod = LazerLoginMethod.CAPTCHA
        loginMessage = null
    }

    fun closeLogin() {
        loginVisible = false
        // Closing stops QR polling and drops the pasted cookie. Phone, captcha and password are
        // kept.
        qrLoginJob?.cancel()
        qrState = LazerQrLoginState.IDLE
        qrImageData = null
        loginCookie = ""
        loginMessage = null
    }

    fun selectLoginMethod(method: LazerLoginMethod) {
        loginMethod = method
        loginMessage = null
        // Leaving the QR method stops its polling and image. Choosing it starts a fresh QR login.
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
        // Any edit clears the last error so it does not outlive the input that caused it.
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
                    // The code field may arrive as a quoted string, so quotes are trimmed before
                    // parsing. A missing or non-numeric code becomes null and fails the range
                    // check below.
                    val code = response["code"]?.toString()?.trim('"')?.toIntOrNull()
                    // Any thrown error, including this one, ends in the onFailure branch, which
                    // sets the same send-failure text.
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
                    // The captcha is trimmed, but the password below is sent exactly as typed.
                    val response = gateway.loginWithPhoneCaptcha(phone, loginCaptcha.trim())
                    // A rejected response or a failing finishLogin shows only the generic
                    // captcha-failure text.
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

}
