/*
 * The start screen through the real MainActivity: it shows the three templates; New Baseplate
 * opens the editor on files/projects/Place 1.rbxl and lists it in recents; back on the start screen
 * (the top bar's Home button) a tap on it reopens it, and Remove drops it and deletes the file. A
 * rotation keeps whichever screen shows.
 */
package com.obrirel.mobilestudiotest.ui

import android.net.Uri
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
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class StartScreenTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private var a = controller.get()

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
        home(a)
        tappable(startScreen(a)!!, "Place 1.rbxl").performClick()
        idle(250)
        assertNull(startScreen(a))
        assertNotSame(made, a.studio.editModel)
        assertNotNull(a.studio.editModel.workspace.findFirstChild("Baseplate"))
        assertEquals(Uri.fromFile(file), a.studio.fileUri)

        home(a)
        tappable(startScreen(a)!!, "Place 1.rbxl").performLongClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        idle(250)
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
