/*
 * One-argument function reference that forwards a LazerPlaylist to openPlaylist on its
 * LazerGatewayController receiver, usable wherever a (LazerPlaylist) -> Unit callback is taken.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class MeOpenPlaylist(receiver: Any?) : Function1<LazerPlaylist, Unit>, FunctionReferenceImpl(
    1,
    receiver,
    LazerGatewayController::class.java,
    "openPlaylist",
    "openPlaylist(Ldev/brivanix/lazer/LazerPlaylist;)V",
    0
) {
    /**
     * The receiver is cast on every invocation, so a mismatched receiver only throws once the
     * callback runs.
     */
    override fun invoke(playlist: LazerPlaylist) {
        (this.receiver as LazerGatewayController).openPlaylist(playlist)
    }
}
