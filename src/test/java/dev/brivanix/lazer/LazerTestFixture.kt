package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The app's real parts, as MainActivity joins them, over the test application's storage. */
internal fun testDevice(gateway: ((AndroidGatewayStore) -> NeteaseMusicGateway)? = null): LazerDevice {
    val context = RuntimeEnvironment.getApplication()
    val store = AndroidGatewayStore(context)
    return LazerDevice(
        preferences = LazerPreferences(context, "lazer.settings"),
        sessionStore = store,
        cache = LazerLibraryCache(LazerPreferences(context, "lazer.library")),
        player = LazerPlayer(context),
        host = AndroidHost(context),
        gateway = gateway?.invoke(store),
    )
}

/** A controller whose start (translations, background, bootstrap) has run as far as it can. */
internal fun startController(device: LazerDevice = testDevice()): LazerGatewayController =
    LazerGatewayController(device).also { idle() }

internal fun idle() = ShadowLooper.idleMainLooper()

/** Runs the main looper until condition holds, for work that other threads finish; fails after timeout. */
internal fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMillis ms" }
        Thread.sleep(10)
    }
}
