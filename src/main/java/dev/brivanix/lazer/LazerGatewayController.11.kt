package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LazerGatewayController {
    private var listenTogetherActionJob: Job? = null
    private var listenTogetherRefreshJob: Job? = null
    private var maintenanceJob: Job? = null
    private var postLoginSyncJob: Job? = null

    /**
     * SupervisorJob keeps one failing child, such as a login attempt, from cancelling the other
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val gateway = NeteaseMusicGateway()
    private val cache = LazerLibraryCache(gateway.cookieJar)
    private var qrLoginJob: Job? = null

    fun submitCookieLogin() {
        val cookie = getLoginCookie().trim()
        if (cookie.isBlank()) {
            setLoginMessage(tr("login.cookie.required"))
            return
        }
        scope.launch {
            setSubmittingLogin(true)
            setLoginMessage(null)
            try {
                val payload = gateway.loginWithCookie(cookie)
                // The cookie is accepted when either the profile or the account carries a valid id.
                if ((payload.data?.profile?.userId ?: 0L) <= 0L && (payload.data?.account?.id ?: 0L) <= 0L) {
                    throw IllegalStateException(tr("login.cookie.fail"))
                }
                finishLogin(payload.data?.profile)
            } catch (e: Throwable) {
                setLoginMessage(tr("login.cookie.fail"))
            } finally {
                // This runs on success and on every failure, so the submitting flag never stays
                // set.
                setSubmittingLogin(false)
            }
        }
    }

    fun startQrLogin() {
        // Cancelling the previous attempt first keeps only one poll running, so an old key can
        // never finish login or overwrite the state of a new QR code.
        qrLoginJob?.cancel()
        qrLoginJob = scope.launch {
            setQrState(LazerQrLoginState.CREATING)
            setQrImageData(null)
            setLoginMessage(null)
            runCatching {
                val key = gateway.createQrKey().data?.unikey.orEmpty().ifBlank { throw IllegalStateException(tr("login.qr_key_empty")) }
                val qr = gateway.createQrCode(key, dataUri = true).data
                setQrImageData(qr?.qrimg)
                if (getQrImageData().isNullOrBlank()) throw IllegalStateException(tr("login.qr_empty"))
                setQrState(LazerQrLoginState.WAITING_FOR_SCAN)
                // Poll the QR status: 800 expired, 801 awaiting scan, 802 awaiting confirmation, 803 authorized.
                while (isActive) {
                    // The first status check runs 1.8 s after the code is shown. Every later check
                    // waits the same 1.8 s.
                    delay(1800)
                    when (gateway.checkQrCode(key).code) {
                        // No profile is passed here, unlike cookie login, which hands over the
                        // profile from its payload.
                        803 -> { finishLogin(null); return@launch }
                        802 -> setQrState(LazerQrLoginState.WAITING_FOR_CONFIRMATION)
                        801 -> setQrState(LazerQrLoginState.WAITING_FOR_SCAN)
                        800 -> { setQrState(LazerQrLoginState.EXPIRED); return@launch }
                        else -> { setQrState(LazerQrLoginState.ERROR); setLoginMessage(tr("login.qr_fail")); return@launch }
                    }
                }
            }.onFailure { setQrState(LazerQrLoginState.ERROR); setLoginMessage(tr("login.qr_gen_fail_retry")) }
        }
    }

    fun logout() {
        postLoginSyncJob?.cancel()
        listenTogetherActionJob?.cancel()
        clearListenTogetherSession()
        setListenTogetherVisible(false)
        scope.launch {
            player.stopAndClearSession()
            // If the server logout fails, the local session is still cleared, so logout always
            // ends signed out locally.
            runCatching { gateway.logoutSession() }.onFailure { gateway.clearSession() }
            setCurrentUser(null)
            cache.clearCurrentUser()
            setUserPlaylists(emptyList())
            setLikedSongIds(emptySet())
            setDestination(LazerRootDestination.HOME)
            setMessage(tr("status.logged_out"))
            // A failure while reloading public content is swallowed and leaves the logged-out
            // state already set in place.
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

    private companion object
}
