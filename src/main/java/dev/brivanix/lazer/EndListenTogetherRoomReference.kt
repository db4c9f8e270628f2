/*
 * Wraps a LazerGatewayController as a no-argument function that ends its listen-together room. The
 * factory returns the wrapper's invoke as a plain lambda.
 */
package dev.brivanix.lazer

/**
 * Arity 0, with a signature that must match endListenTogetherRoom taking nothing and returning
 * void.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
private class EndListenTogetherRoomReference(
    controller: LazerGatewayController,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    controller,
    LazerGatewayController::class.java,
    "endListenTogetherRoom",
    "endListenTogetherRoom()V",
    0,
),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as LazerGatewayController).endListenTogetherRoom()
    }
}

/** The end action, for the listen-together sheet in LazerPlayerScreens.kt. */
internal fun endListenTogetherRoomReference(controller: LazerGatewayController): () -> Unit =
    EndListenTogetherRoomReference(controller)::invoke
