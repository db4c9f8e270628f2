/*
 * Groups the device services the app uses; the gateway is optional, and the settings are built
 * from the preferences and the host's exclusive-audio default.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.GatewaySessionStore
import dev.brivanix.lazer.gateway.NeteaseMusicGateway

class LazerDevice(
    val preferences: LazerPreferences,
    val sessionStore: GatewaySessionStore,
    val cache: LazerLibraryCache,
    val player: LazerPlayer,
    val host: LazerPlatformHost,
    val gateway: NeteaseMusicGateway? = null,
) {
    val settings = LazerSettingsStore(
        preferences,
        host.defaultsToExclusiveAudio,
    )
}
