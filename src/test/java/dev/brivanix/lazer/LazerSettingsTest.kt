package dev.brivanix.lazer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LazerSettingsTest {
    @Test
    fun toggleThemeSurvivesARestart() {
        val first = startController()
        val wasDark = first.isDark
        first.toggleTheme()
        first.close()
        val second = startController()
        assertEquals(!wasDark, second.isDark)
        second.close()
    }
}
