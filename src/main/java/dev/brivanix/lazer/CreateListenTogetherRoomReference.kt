/*
 * Wraps a LazerGatewayController as a one-argument function that creates a listen-together room of
 * the given kind. The factory returns this wrapper's invoke as a plain lambda, so callers hold
 * only the function.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.ListenTogetherRoomKind

/**
 * The super arguments give arity 1, the controller as bound receiver, and
 * createListenTogetherRoom's name and JVM signature.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // FunctionReferenceImpl implements KFunction raw
private class CreateListenTogetherRoomReference(
    controller: LazerGatewayController,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    controller,
    LazerGatewayController::class.java,
    "createListenTogetherRoom",
    "createListenTogetherRoom(Ldev/brivanix/lazer/gateway/model/ListenTogetherRoomKind;)V",
    0,
),
    kotlin.jvm.functions.Function1<ListenTogetherRoomKind, kotlin.Unit> {
    /**
     * Casts the stored receiver back to the controller before forwarding.
     */
    override fun invoke(kind: ListenTogetherRoomKind) {
        (this.receiver as LazerGatewayController).createListenTogetherRoom(kind)
    }
}

/** The create action, for the listen-together sheet in LazerPlayerScreens.kt. */
internal fun createListenTogetherRoomReference(controller: LazerGatewayController): (ListenTogetherRoomKind) -> Unit =
    CreateListenTogetherRoomReference(controller)::invoke
