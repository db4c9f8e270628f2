/*
 * Starts the app: onCreate builds a LazerDevice from settings and library preference stores, a
 * session store, a player and a host. It wraps the device in a LazerGatewayController and sets
 * LazerApp as the content.
 */
package dev.brivanix.lazer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Builds the real parts of the app and shows it; the screens close the controller when they leave.
 */
class MainActivity : ComponentActivity() {
    internal lateinit var controller: LazerGatewayController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = LazerDevice(
            preferences = LazerPreferences(applicationContext, "lazer.settings"),
            sessionStore = AndroidGatewayStore(applicationContext),
            cache = LazerLibraryCache(LazerPreferences(applicationContext, "lazer.library")),
            player = LazerPlayer(applicationContext),
            host = AndroidHost(applicationContext),
        )
        // controller is assigned before setContent, since reading the lateinit field earlier
        // throws; each onCreate builds a new device and controller.
        controller = LazerGatewayController(device)
        val screenHost = AndroidScreenHost(this)
        setContent {
            LazerApp(controller, screenHost)
        }
    }
}
