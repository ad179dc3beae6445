/*
 * What the tests share: the stand-in web server (stubs/) as a JUnit rule, waiting for background
 * work, the viewport's renderer driven as the GL thread would, the start screen's New Baseplate,
 * a plain Activity hosting panels the way the main activity does, and finding, reading, tapping
 * and answering views and dialogs as a user does.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.net.RobloxCloud
import com.obrirel.mobilestudiotest.stubs.PlatformStub
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The stand-in for the platform's web API around each test (`@get:Rule val standIn = StandIn()`):
 * started, with Settings.webBase pointing at it and no CSRF token left from an earlier test's
 * session; afterwards webBase is cleared and the server stopped.
 */
class StandIn : ExternalResource() {
    lateinit var stub: PlatformStub

    override fun before() {
        stub = PlatformStub().start()
        Settings.init(RuntimeEnvironment.getApplication())
        Settings.webBase = stub.baseUrl
        RobloxCloud.resetSession()
    }

    override fun after() {
        Settings.webBase = ""
        stub.stop()
    }
}

/** Runs the UI work posted to the main looper that is due within [ms]. */
fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Runs posted UI work until [done] holds, while the background calls go on (10 s at most). */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(20); Thread.sleep(10)
    }
}

/** Gives [a]'s viewport renderer its surface, [w]×[h] (by default the viewport's laid-out size). */
fun surface(a: MainActivity, w: Int = a.viewport.width, h: Int = a.viewport.height) =
    a.viewport.renderer.run { onSurfaceCreated(null, null); onSurfaceChanged(null, w, h) }

/** Runs [n] frames of [a]'s viewport as the GL thread would, each followed by [ms] of the UI work they post. */
fun frames(a: MainActivity, n: Int = 1, ms: Long = 0) =
    repeat(n) { a.viewport.renderer.onDrawFrame(null); idle(ms) }

/** Sets [studio]'s view from its camera at 800×600, as a frame of that size would. */
fun sizeView(studio: Studio) =
    studio.view.update(studio.camera.pos, studio.camera.pos + studio.camera.forward, studio.camera.fov, 800, 600)

/** The texts logged at [level] so far, in order. */
fun logged(level: OutputLog.Level = OutputLog.Level.PRINT) =
    OutputLog.snapshot().filter { it.level == level }.map { it.text }

/** The start screen over [a], if it shows. */
fun startScreen(a: MainActivity) = descendants(a.window.decorView).filterIsInstance<StartScreen>().singleOrNull()

/** Taps the top bar's Home button, which brings back the start screen. */
fun home(a: MainActivity) = descendants(a.topBar).first { it.contentDescription == "Start screen" }.performClick()

/**
 * [file]'s Uri, with the output stream Robolectric hands out for it registered: Robolectric writes to
 * a file only through a registered stream (its own way needs java.io opened to reflection), as a
 * device writes it.
 */
fun writableUri(a: Activity, file: File): Uri = Uri.fromFile(file).also { uri ->
    shadowOf(a.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
}

/** Answers the picker [a] started last, which must be for [action], with [file]. */
fun pick(a: Activity, action: String, file: File) {
    val started = shadowOf(a).nextStartedActivityForResult
    assertEquals(action, started.intent.action)
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(writableUri(a, file)))
    idle(250)
}

/**
 * Taps New Baseplate on [a]'s start screen and waits out Create's overlay. Create saves to the
 * first free files/projects/Place N.rbxl.
 */
fun newBaseplate(a: MainActivity) {
    val dir = File(a.filesDir, "projects")
    writableUri(a, generateSequence(1) { it + 1 }.map { File(dir, "Place $it.rbxl") }.first { !it.exists() })
    tappable(startScreen(a)!!, "Baseplate").performClick()
    idle(2000)
}

/** Taps the ribbon's tab or button labelled [label] on [a], then runs the UI work it posts. */
fun ribbon(a: MainActivity, label: String) {
    tappable(a.ribbon, label).performClick()
    idle(250)
}

/** A started plain Activity and the app's Studio. */
class PanelHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val studio: Studio = (RuntimeEnvironment.getApplication() as StudioApp).studio

    /**
     * Makes [panel] the activity's content, registering the Studio.Listener panels in it as the
     * activity will, and lays it out.
     */
    fun <T : View> show(panel: T): T {
        studio.listeners += descendants(panel).filterIsInstance<Studio.Listener>()
        activity.setContentView(panel)
        idle()
        return panel
    }
}

/** Every view under [v] (itself first), depth first. */
fun descendants(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

/** The texts of the shown TextViews under [v], in layout order. */
fun shownTexts(v: View): List<String> =
    descendants(v).filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

/** [v], or the nearest parent of it that takes taps; null when none does. */
fun tapTarget(v: View): View? =
    generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() || it.isLongClickable }

/** The views under [root] showing [text] that take taps, or else their nearest parents that do, in layout order. */
fun taps(root: View, text: String): List<View> =
    descendants(root).filter { it is TextView && it.text.toString() == text }.mapNotNull(::tapTarget)

/** The first of [taps]. */
fun tappable(root: View, text: String): View = taps(root, text).first()

/** The dialog shown last. */
fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Types [text] into [d]'s text box number [field] and presses its positive button. */
fun answer(d: AlertDialog, text: String, field: Int = 0) {
    descendants(d.window!!.decorView).filterIsInstance<EditText>()[field].setText(text)
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}
