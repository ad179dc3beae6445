/*
 * The editor's commands through the real MainActivity, as a user taps them on the ribbon (with
 * the stand-in web server behind the toolbox and the viewport's renderer driven as the GL thread
 * would): Insert Part shows the part in Explorer, Delete takes it away and Undo brings it back;
 * with Multi-select on two Explorer taps select both; Paste is dimmed until a Copy; a rotation
 * keeps the place and leaves only the new activity's panels listening; an opened script gets a
 * tab with its editor over the viewport, closed by its ✕; a plugin's menu answers -1 when
 * dismissed and the index when an item is tapped; the top bar marks the unsaved place, Save as asks
 * the create-document picker for a file (the mark goes), Open reads that file back and Save writes
 * to it without asking, while Save on an opened .rbxlx asks for a .rbxl; an Export picked after a
 * rotation writes the model; Play then Stop returns to the edit model, Play as plays a selected
 * model as the character; a .lua plugin picked through pickPluginFile shows its toolbar button,
 * which runs the plugin's handler and opens its panel, which the overlay's redraw loop repaints.
 * Each test starts on the place the start screen's New Baseplate makes.
 */
package com.obrirel.mobilestudiotest

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.ui.ExplorerPanel
import com.obrirel.mobilestudiotest.ui.ScriptEditor
import com.obrirel.mobilestudiotest.ui.StandIn
import com.obrirel.mobilestudiotest.ui.descendants
import com.obrirel.mobilestudiotest.ui.frames
import com.obrirel.mobilestudiotest.ui.idle
import com.obrirel.mobilestudiotest.ui.latestDialog
import com.obrirel.mobilestudiotest.ui.newBaseplate
import com.obrirel.mobilestudiotest.ui.pick
import com.obrirel.mobilestudiotest.ui.ribbon
import com.obrirel.mobilestudiotest.ui.shownTexts
import com.obrirel.mobilestudiotest.ui.surface
import com.obrirel.mobilestudiotest.ui.tappable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class MainActivityTest {
    @get:Rule val standIn = StandIn()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private val studio get() = a.studio

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        newBaseplate(a)
        surface(a, 800, 600)
        frames(a, 3, 250)
    }

    private fun parts() = studio.editModel.workspace.children.count { it.className == "Part" && it.name == "Part" }

    /** Inserts a Model "Cart" holding a Part "Body" and selects the model. */
    private fun selectCart() {
        val cart = studio.insertObject("Model").apply { name = "Cart" }
        studio.insertObject("Part", cart).name = "Body"
        studio.select(listOf(cart)); idle(250)
    }

    @Test
    fun insertPartThenDeleteThenUndo() {
        assertFalse("Part" in shownTexts(a.explorer))
        ribbon(a, "Model"); ribbon(a, "Part")
        assertEquals(1, parts())
        assertTrue("Part" in shownTexts(a.explorer))
        ribbon(a, "Home"); ribbon(a, "Delete")
        assertEquals(0, parts())
        assertFalse("Part" in shownTexts(a.explorer))
        ribbon(a, "Undo")
        assertEquals(1, parts())
        assertTrue("Part" in shownTexts(a.explorer))
    }

    @Test
    fun multiSelectKeepsTwoRowsAndPasteWaitsForACopy() {
        ribbon(a, "Multi-select")
        tappable(a.explorer, "Workspace").performClick(); tappable(a.explorer, "Lighting").performClick(); idle(250)
        assertEquals(listOf("Workspace", "Lighting"), studio.selection.map { it.name })
        assertTrue(shownTexts(a.properties).any { it.trim() == "2 selected" })

        ribbon(a, "Model"); ribbon(a, "Part"); ribbon(a, "Home")
        assertFalse(tappable(a.ribbon, "Paste").isEnabled)
        ribbon(a, "Copy")
        assertTrue(tappable(a.ribbon, "Paste").isEnabled)
        ribbon(a, "Paste")
        assertEquals(2, parts())
    }

    @Test
    fun aRotationKeepsThePlaceAndSwapsThePanels() {
        ribbon(a, "Model"); ribbon(a, "Part")
        val model = studio.editModel
        a = controller.recreate().get()
        assertSame(model, studio.editModel)
        assertEquals(1, parts())
        // The old activity's panels stopped listening when it was destroyed.
        assertEquals(listOf(a.explorer), studio.listeners.filterIsInstance<ExplorerPanel>())
    }

    @Test
    fun saveWritesAFileThatOpensAgain() {
        ribbon(a, "Model"); ribbon(a, "Part"); ribbon(a, "Home")
        assertEquals(listOf("Place 1.rbxl ●"), shownTexts(a.topBar))
        val file = File(a.filesDir, "Saved.rbxl")
        ribbon(a, "Save as")
        pick(a, Intent.ACTION_CREATE_DOCUMENT, file)
        assertEquals(listOf("Saved.rbxl"), shownTexts(a.topBar))
        assertFalse(studio.dirty)
        assertTrue(RbxFile.isBinary(file.readBytes()))
        // The right to write it back is kept for Save and the recent places after a restart.
        assertTrue(a.contentResolver.persistedUriPermissions.any { it.uri == Uri.fromFile(file) && it.isWritePermission })

        val before = studio.editModel
        ribbon(a, "Open")
        pick(a, Intent.ACTION_OPEN_DOCUMENT, file)
        assertTrue(studio.editModel !== before)
        assertEquals(1, parts())
        assertEquals(Uri.fromFile(file), studio.fileUri)

        // Save now writes to the file it came from, without a picker.
        ribbon(a, "Model"); ribbon(a, "Part"); ribbon(a, "Home"); ribbon(a, "Save")
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals(2, RbxFile.read(file.readBytes()).roots.first { it.className == "Workspace" }
            .children.count { it.className == "Part" && it.name == "Part" })
    }

    @Test
    fun saveOnAnXmlPlaceAsksForABinaryFile() {
        val xml = File(a.filesDir, "Keep.rbxlx").apply {
            writeText("""<roblox version="4"><Item class="Workspace" referent="A"><Properties>
                <string name="Name">Workspace</string></Properties></Item></roblox>""")
        }
        val text = xml.readText()
        ribbon(a, "Open")
        pick(a, Intent.ACTION_OPEN_DOCUMENT, xml)
        ribbon(a, "Model"); ribbon(a, "Part"); ribbon(a, "Home"); ribbon(a, "Save")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals("Keep.rbxl", started.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(text, xml.readText())
    }

    @Test
    fun anExportPickedAfterARotationWritesTheModel() {
        selectCart()
        ribbon(a, "Export")
        a = controller.recreate().get()
        val file = File(a.filesDir, "Cart.rbxm")
        pick(a, Intent.ACTION_CREATE_DOCUMENT, file)
        assertEquals(listOf("Body"), RbxFile.read(file.readBytes()).roots.single().children.map { it.name })
    }

    @Test
    fun playThenStopReturnsToTheEditModel() {
        ribbon(a, "Play")
        assertTrue(studio.isPlaying)
        frames(a, 3, 250)
        assertTrue(studio.play!!.character != null)
        ribbon(a, "Stop")
        assertFalse(studio.isPlaying)
        assertSame(studio.editModel, studio.model)
        assertTrue(tappable(a.ribbon, "Play").isEnabled)
    }

    @Test
    fun playAsPlaysTheSelectedModelAsTheCharacter() {
        selectCart()
        ribbon(a, "Play as")
        frames(a, 3, 250)
        assertTrue(studio.play!!.character!!.findFirstChild("Body") != null)
        assertFalse(tappable(a.ribbon, "Play as").isEnabled)
        ribbon(a, "Stop")
        assertSame(studio.editModel, studio.model)
    }

    @Test
    fun anOpenedScriptGetsATabOverTheViewport() {
        val script = studio.insertObject("Script")
        studio.openScript(script)
        idle(250)
        fun editors() = descendants(a.window.decorView).filterIsInstance<ScriptEditor>()
        assertSame(script, editors().single().script)
        tappable(a.window.decorView, "✕").performClick()
        assertTrue(editors().isEmpty())
    }

    @Test
    fun aPluginMenuAlwaysAnswers() {
        var got = -2
        studio.pluginMenuHandler!!("Menu", listOf("One", "Two")) { got = it }
        latestDialog().dismiss(); idle(250)
        assertEquals(-1, got)
        studio.pluginMenuHandler!!("Menu", listOf("One", "Two")) { got = it }
        latestDialog().listView.performItemClick(null, 1, 1); idle(250)
        assertEquals(1, got)
    }

    @Test
    fun aPickedLuaPluginShowsItsToolbarButtonWhichOpensItsPanel() {
        val file = File(a.cacheDir, "Hello.lua").apply {
            writeText("""
                local panel = plugin:CreateDockWidgetPluginGui("Panel", DockWidgetPluginGuiInfo.new(Enum.InitialDockState.Float, false))
                local button = plugin:CreateToolbar("Hello tools"):CreateButton("Wave", "Says hello", "")
                button.Click:Connect(function() print("hello from the plugin"); panel.Enabled = true end)
            """.trimIndent())
        }
        a.pickPluginFile()
        pick(a, Intent.ACTION_OPEN_DOCUMENT, file)
        ribbon(a, "Plugins")
        // The overlay's last draw showed nothing, and the panel is outside the place's tree: only
        // the redraw loop brings it up.
        a.overlay.draw(Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))
        ribbon(a, "Wave")
        assertTrue(OutputLog.snapshot().any { it.text.contains("hello from the plugin") })
        assertTrue(a.overlay.isDirty)
    }
}
