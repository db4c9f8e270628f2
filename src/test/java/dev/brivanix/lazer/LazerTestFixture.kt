/*
 * Builds the app's object graph for tests and drives Robolectric's main looper until asynchronous
 * work lands. testDevice and startController give a bootstrapped controller, and startOn points it
 * at a StubMusicService with an optional saved session. await is the polling loop that every other
 * helper and test waits through.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.GatewaySessionStore
import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import java.util.concurrent.TimeUnit
import lazer.stubs.StubMusicService
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The app's real parts, as MainActivity joins them, over the test application's storage. */
internal fun testDevice(gateway: ((AndroidGatewayStore) -> NeteaseMusicGateway)? = null): LazerDevice {
    val context = RuntimeEnvironment.getApplication()
    val store = AndroidGatewayStore(context)
    // Without a factory the device has no gateway. The factory gets the same store the device
    // uses, so a cookie written there reaches the gateway.
    return LazerDevice(
        preferences = LazerPreferences(context, "lazer.settings"),
        sessionStore = store,
        cache = LazerLibraryCache(LazerPreferences(context, "lazer.library")),
        player = LazerPlayer(context),
        host = AndroidHost(context),
        gateway = gateway?.invoke(store),
    )
}

/** A controller whose start (translations, background, bootstrap) has finished. */
internal fun startController(device: LazerDevice = testDevice()): LazerGatewayController =
    LazerGatewayController(device).also { controller -> await { controller.hasCompletedBootstrap } }

/**
 * Runs the main-looper tasks already due, without moving its clock.
 */
internal fun idle() = ShadowLooper.idleMainLooper()

/**
 * Runs the main looper until condition holds, for work that other threads finish; fails after timeout.
 * Each round moves the looper's clock on by stepMillis, for work that waits with delay.
 */
internal fun await(timeoutMillis: Long = 10_000, stepMillis: Long = 0, condition: () -> Boolean) {
    // The timeout is measured in wall-clock time. The looper is idled before every check, so even
    // a condition that already holds first runs pending main-thread work. The 10 ms sleep lets
    // other threads progress between rounds.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS)
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}

/** A started controller on the stand-in service, signed in as userId through a saved session when given. */
internal fun startOn(stub: StubMusicService, userId: Long? = null): LazerGatewayController {
    // The cookie is saved before the controller starts, so its bootstrap finds the session.
    userId?.let { AndroidGatewayStore(RuntimeEnvironment.getApplication()).sessionCookie = stub.issueSession(it) }
    return startController(testDevice { NeteaseMusicGateway(it, stub.baseUrl) })
}

/** The session of another device, for a second client of the stand-in service. */
internal class MemorySessionStore(override var sessionCookie: String?) : GatewaySessionStore
