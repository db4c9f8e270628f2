/*
 * Function reference with no arguments that calls openLogin on its receiver, which must be a
 * LazerGatewayController, and carries openLogin's name and signature.
 */
package dev.brivanix.lazer

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
internal class MeOpenLogin(receiver: Any?) : Function0<Unit>, FunctionReferenceImpl(
    0,
    receiver,
    LazerGatewayController::class.java,
    "openLogin",
    "openLogin()V",
    0
) {
    /**
     * The receiver is cast on each call, so a receiver of another type fails here rather than at
     * construction.
     */
    override fun invoke() {
        (this.receiver as LazerGatewayController).openLogin()
    }
}
