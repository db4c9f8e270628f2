package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.UserProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class LazerGatewayController(
    internal val cache: LazerLibraryCache,
    internal val gateway: NeteaseMusicGateway,
    private val scope: CoroutineScope,
) {
    private var bootstrapJob: Job? = null
    private var postLoginSyncJob: Job? = null
    internal var hasCompletedBootstrap: Boolean = false
    internal var pendingListenTogetherInvitation: String? = null
    private var qrLoginJob: Job? = null

    internal suspend fun resolveCurrentUser(): UserProfile? {
        if (gateway.sessionCookie.isNullOrBlank()) {
            return null
        }

        val status = gateway.loginStatus()
        // A profile with a non-positive userId counts as absent, and the account id lookup is
        // tried instead.
        status.data?.profile?.takeIf { it.userId > 0L }?.let { return it }
        val accountId = status.data?.account?.id?.takeIf { it > 0L } ?: return null
        val detailProfile = gateway.userDetail(accountId).profile
        return detailProfile
    }

    private suspend fun finishLogin(profileHint: UserProfile? = null) {
        val profile = profileHint?.takeIf { it.userId > 0L } ?: resolveCurrentUser()
        check(profile != null && profile.userId > 0L) { tr("login.no_profile") }
        // Waits for the bootstrap job to finish before the signed-in state is set, so it cannot
        // write over that state afterwards.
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
        // The invitation is cleared before joining, so it is joined only once.
        pendingListenTogetherInvitation?.let { pending ->
            pendingListenTogetherInvitation = null
            joinListenTogether(pending)
        }
        // A new login replaces any sync still running, so only one sync sets loading and message.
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
        val hasCookie = !gateway.sessionCookie.isNullOrBlank()
        check(code in 200..299 && hasCookie) { failureMessage ?: tr("login.fail_check") }
    }

    private fun normalizedPhone(): String? {
        // "+86 138 0000 0000" gives "13800000000"; fewer than six characters, or any non-digit,
        // gives null.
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

    private companion object {
    }
}
