/*
 * Drives the real MainActivity the way a user would. It collects every Compose root view as it is
 * created, reads their merged semantics to find nodes by text, and invokes their semantics actions
 * to click, type, slide and long-click. Each action is followed by settle, which moves the looper
 * clock in 16 ms frames, so 800 ms makes 50 frames; each frame calls nodes() so layout runs.
 * restart and close tear the activity down in pause, stop, destroy order.
 */
package dev.brivanix.lazer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import lazer.stubs.StubMusicService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app as a person starts it: MainActivity under Robolectric against the stand-in service on an
 * ephemeral port. Nodes are found in the merged semantics trees of every window, topmost first
 * (dialogs, then what is drawn last), by one of their texts or content descriptions, equal to the
 * text given.
 */
internal class LazerUi(val service: StubMusicService = StubMusicService().start()) : AutoCloseable {
    /**
     * Filled by the ViewRootForTest callback in creation order, so the last entry is the newest
     * window. It is cleared on restart, since those views go with the destroyed activity.
     */
    private val roots = mutableListOf<View>()
    private lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()
    val controller: LazerGatewayController get() = activity.controller

    init {
        // Set before launch so the app's gateway talks to this service's base URL. The callback is
        // installed first so the activity's first root is captured.
        System.setProperty("lazer.gateway.baseUrl", service.baseUrl)
        ViewRootForTest.onViewCreatedCallback = { roots += it.view }
        launch()
    }

    private fun launch() {
        // Compose's main-thread dispatcher outlives each test, and the looper reset drops the
        // dispatch it had posted: clear its marks so that it posts again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup runs the activity through create, start and resume. Waiting for translations and
        // bootstrap, then settling, leaves the first screen drawn.
        waitFor { LazerI18n.isLoaded && controller.hasCompletedBootstrap }
        settle()
    }

    /** Closes the app and starts it again over the same storage. */
    fun restart() {
        app.pause().stop().destroy()
        roots.clear()
        launch()
    }

    /** Lets the looper's clock run on, frame by frame, for animations and delays. */
    fun settle(millis: Long = 800) = repeat((millis / 16).toInt()) { await(stepMillis = 16) { nodes().let { true } } }

    /** Waits, with the looper's clock running, until condition holds. */
    fun waitFor(condition: () -> Boolean) = await(timeoutMillis = 20_000, stepMillis = 16) { nodes().let { condition() } }

    /**
     * The windows' nodes after a layout pass, which Robolectric's frames leave out. State written
     * outside composition is announced first: the app's own announcer stops with the first test.
     */
    fun nodes(): List<SemanticsNode> = roots.filter { it.isAttachedToWindow }.reversed().map { it as RootForTest }
        .also { Snapshot.sendApplyNotifications() }.onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).reversed() }

    /**
     * A node matches on its displayed text, its content descriptions or the text in an edit field.
     */
    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * nodes() lists the topmost first, so a dialog's node wins over one beneath it. When an action
     * is given, nodes without that semantics action are skipped.
     */
    fun find(text: String, action: SemanticsPropertyKey<*>? = null): SemanticsNode? =
        nodes().firstOrNull { text in it.texts() && (action == null || action in it.config) }

    fun shows(text: String) = find(text) != null

    /** Every node with the text, topmost first. */
    fun all(text: String, action: SemanticsPropertyKey<*>? = null) =
        nodes().filter { text in it.texts() && (action == null || action in it.config) }

    /**
     * Waits for the node; when it doesn't come, scrolls the vertical lists half a screen at a time
     * to their end and back, letting each scroll finish.
     */
    fun node(text: String, action: SemanticsPropertyKey<*>? = null): SemanticsNode {
        var found: SemanticsNode? = null
        var round = 0
        var down = true
        // The timeout is 30 s of wall time. On failure a screenshot named missing is written
        // before the error is rethrown.
        runCatching { await(timeoutMillis = 30_000, stepMillis = 16) {
            found = find(text, action)
            // Scrolling starts only after 30 rounds, about 480 ms of looper time, and then every
            // further round scrolls once. The direction flips when every list has reached its end
            // in the current direction: down to maxValue, then back up to 0.
            if (found == null && ++round > 30) {
                val lists = nodes().filter { SemanticsProperties.VerticalScrollAxisRange in it.config }
                if (lists.all { it.config[SemanticsProperties.VerticalScrollAxisRange].run { if (down) value() >= maxValue() else value() <= 0f } }) down = !down
                lists.forEach { it.config[SemanticsActions.ScrollBy].action?.invoke(0f, it.size.height * if (down) 0.5f else -0.5f) }
                settle(400)
            }
            found != null
        } }.onFailure { screenshot("missing"); throw it }
        return found!!
    }

    fun click(text: String) {
        // The action lambda is invoked directly, reaching the same handler a tap would, and the UI
        // then settles.
        node(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(text: String, value: String) {
        node(text, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    fun slide(text: String, value: Float) {
        node(text, SemanticsActions.SetProgress).config[SemanticsActions.SetProgress].action!!(value)
        settle()
    }

    /** Writes what the activity's window shows to target/screenshots/<name>.png. */
    fun screenshot(name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun longClick(text: String) {
        node(text, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!()
        settle()
    }

    /** Answers the latest screen the app opened for a result with this action, as the system would. */
    fun answer(action: String, result: Intent) {
        val shadow = shadowOf(activity)
        // Requests are drained in the order they were started until one has the action, and any
        // before it are discarded. If none matches, the sequence ends and first throws.
        val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == action }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result)
        settle()
    }

    /** A finger on the top window at x, y: held for holdMillis, then moved by dy in steps, then lifted. */
    fun touch(x: Float, y: Float, dy: Float = 0f, holdMillis: Long = 0) {
        // Events go to the newest attached window, and all of them share one down time, as one
        // gesture.
        val view = roots.last { it.isAttachedToWindow }.rootView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, at, 0))
        send(MotionEvent.ACTION_DOWN, y)
        settle(holdMillis)
        // Each of the ten moves adds a tenth of dy, 32 ms apart. With dy = 100 the finger passes y
        // + 10, y + 20 and so on to y + 100, where it lifts.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, y + dy * step / 10).also { settle(32) }
        send(MotionEvent.ACTION_UP, y + dy)
        settle()
    }

    /** Stops what plays, whose state outlives the test, and closes the app and the service. */
    override fun close() {
        // Playback is stopped before the activity is destroyed. The callback is then cleared so
        // that views created after this test are not collected.
        controller.player.stopAndClearSession()
        app.pause().stop().destroy()
        ViewRootForTest.onViewCreatedCallback = null
        service.stop()
    }
}
