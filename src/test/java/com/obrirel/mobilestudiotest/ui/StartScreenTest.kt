/*
 * The start screen through the real MainActivity: it shows the three templates; New Baseplate
 * opens the editor on files/projects/Place 1.rbxl and lists it in recents; back on the start screen
 * (the top bar's Home button) a tap on it reopens it, and Remove drops it and deletes the file. A
 * rotation keeps whichever screen shows. newBaseplate is how the other activity tests get their place.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.core.Recents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** The start screen over [a], if it shows. */
fun startScreen(a: MainActivity) = descendants(a.window.decorView).filterIsInstance<StartScreen>().singleOrNull()

/** The view showing [text] under [v], or the nearest parent of it that takes taps. */
private fun tappable(v: View, text: String): View {
    var t: View = descendants(v).first { it is TextView && it.text.toString() == text }
    while (!t.hasOnClickListeners() && !t.isLongClickable) t = t.parent as View
    return t
}

/**
 * Taps New Baseplate on [a]'s start screen and waits out Create's overlay. Create saves to the
 * first free files/projects/Place N.rbxl; Robolectric writes to a file only through a registered
 * stream, as a device writes it.
 */
fun newBaseplate(a: MainActivity) {
    val dir = File(a.filesDir, "projects")
    val file = generateSequence(1) { it + 1 }.map { File(dir, "Place $it.rbxl") }.first { !it.exists() }
    shadowOf(a.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
    tappable(startScreen(a)!!, "Baseplate").performClick()
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class StartScreenTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private var a = controller.get()

    private fun idle() = ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)

    @Test
    fun newBaseplateIsListedReopensAndRemoves() {
        assertTrue(shownTexts(startScreen(a)!!).containsAll(listOf("Baseplate", "Classic Baseplate", "Empty Place")))
        assertFalse(a.ribbon.isShown)

        newBaseplate(a)
        val file = File(a.filesDir, "projects/Place 1.rbxl")
        assertNull(startScreen(a))
        assertTrue(a.ribbon.isShown)
        assertEquals("Place 1.rbxl", a.studio.fileName)
        assertEquals(Uri.fromFile(file), a.studio.fileUri)
        assertTrue(file.length() > 0)
        assertEquals(listOf("Place 1.rbxl"), Recents.list(a).map { it.name })

        val made = a.studio.editModel
        descendants(a.topBar).first { it.contentDescription == "Start screen" }.performClick()
        tappable(startScreen(a)!!, "Place 1.rbxl").performClick()
        idle()
        assertNull(startScreen(a))
        assertNotSame(made, a.studio.editModel)
        assertNotNull(a.studio.editModel.workspace.findFirstChild("Baseplate"))
        assertEquals(Uri.fromFile(file), a.studio.fileUri)

        descendants(a.topBar).first { it.contentDescription == "Start screen" }.performClick()
        tappable(startScreen(a)!!, "Place 1.rbxl").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        assertTrue(Recents.list(a).isEmpty())
        assertFalse("Place 1.rbxl" in shownTexts(startScreen(a)!!))
        assertFalse(file.exists())
    }

    @Test
    fun aRotationKeepsTheScreenThatShows() {
        a = controller.recreate().get()
        assertNotNull(startScreen(a))
        newBaseplate(a)
        a = controller.recreate().get()
        assertNull(startScreen(a))
    }
}
