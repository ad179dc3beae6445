/*
 * The editor's commands through the real MainActivity, as a user taps them on the ribbon (with
 * the stand-in web server behind the toolbox and the viewport's renderer driven as the GL thread
 * would): Insert Part shows the part in Explorer, Delete takes it away and Undo brings it back; a
 * rotation keeps the place and leaves only the new activity's panels listening; an opened script
 * gets a tab with its editor over the viewport, closed by its ✕; a plugin's menu answers -1 when
 * dismissed and the index when an item is tapped; the top bar marks the unsaved place, Save as asks
 * the create-document picker for a file (the mark goes), Open reads that file back and Save writes
 * to it without asking; Play then Stop returns to the edit model; a .lua
 * plugin picked through pickPluginFile shows its toolbar button, which runs the plugin's handler.
 * Each test starts on the place the start screen's New Baseplate makes.
 */
package com.obrirel.mobilestudiotest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.stubs.PlatformStub
import com.obrirel.mobilestudiotest.ui.ExplorerPanel
import com.obrirel.mobilestudiotest.ui.ScriptEditor
import com.obrirel.mobilestudiotest.ui.descendants
import com.obrirel.mobilestudiotest.ui.newBaseplate
import com.obrirel.mobilestudiotest.ui.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class MainActivityTest {
    private lateinit var stub: PlatformStub
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private val studio get() = a.studio

    @Before
    fun start() {
        stub = PlatformStub().start()
        Settings.webBase = stub.baseUrl
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        newBaseplate(a)
        a.viewport.renderer.apply { onSurfaceCreated(null, null); onSurfaceChanged(null, 800, 600) }
        frames()
    }

    @After
    fun stop() {
        Settings.webBase = ""
        stub.stop()
    }

    /** Runs a few frames as the GL thread would, with the UI work they post. */
    private fun frames() = repeat(3) { a.viewport.renderer.onDrawFrame(null); idle() }

    private fun idle() = ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)

    /** Taps the ribbon's tab or button labelled [label]. */
    private fun tap(label: String) {
        val t = descendants(a.ribbon).first { it is TextView && it.text == label }
        (if (t.hasOnClickListeners()) t else t.parent as View).performClick()
        idle()
    }

    /** Answers the picker the activity started last with [file]. */
    private fun pick(action: String, file: File) {
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        val uri = Uri.fromFile(file)
        // Robolectric's way to a file's output stream needs java.io opened to reflection; this
        // hands the activity the same stream a device would.
        shadowOf(a.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun parts() = studio.editModel.workspace.children.count { it.className == "Part" && it.name == "Part" }

    @Test
    fun insertPartThenDeleteThenUndo() {
        assertFalse("Part" in shownTexts(a.explorer))
        tap("Model"); tap("Part")
        assertEquals(1, parts())
        assertTrue("Part" in shownTexts(a.explorer))
        tap("Home"); tap("Delete")
        assertEquals(0, parts())
        assertFalse("Part" in shownTexts(a.explorer))
        tap("Undo")
        assertEquals(1, parts())
        assertTrue("Part" in shownTexts(a.explorer))
    }

    @Test
    fun aRotationKeepsThePlaceAndSwapsThePanels() {
        tap("Model"); tap("Part")
        val model = studio.editModel
        a = controller.recreate().get()
        assertSame(model, studio.editModel)
        assertEquals(1, parts())
        // The old activity's panels stopped listening when it was destroyed.
        assertEquals(listOf(a.explorer), studio.listeners.filterIsInstance<ExplorerPanel>())
    }

    @Test
    fun saveWritesAFileThatOpensAgain() {
        tap("Model"); tap("Part"); tap("Home")
        assertEquals(listOf("Place 1.rbxl ●"), shownTexts(a.topBar))
        val file = File(a.filesDir, "Saved.rbxl")
        tap("Save as")
        pick(Intent.ACTION_CREATE_DOCUMENT, file)
        assertEquals(listOf("Saved.rbxl"), shownTexts(a.topBar))
        assertFalse(studio.dirty)
        assertTrue(RbxFile.isBinary(file.readBytes()))

        val before = studio.editModel
        tap("Open")
        pick(Intent.ACTION_OPEN_DOCUMENT, file)
        assertTrue(studio.editModel !== before)
        assertEquals(1, parts())
        assertEquals(Uri.fromFile(file), studio.fileUri)

        // Save now writes to the file it came from, without a picker.
        tap("Model"); tap("Part"); tap("Home"); tap("Save")
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertEquals(2, RbxFile.read(file.readBytes()).roots.first { it.className == "Workspace" }
            .children.count { it.className == "Part" && it.name == "Part" })
    }

    @Test
    fun playThenStopReturnsToTheEditModel() {
        tap("Play")
        assertTrue(studio.isPlaying)
        frames()
        assertTrue(studio.play!!.character != null)
        tap("Stop")
        assertFalse(studio.isPlaying)
        assertSame(studio.editModel, studio.model)
        assertTrue(descendants(a.ribbon).first { it is TextView && it.text == "Play" }.let { (it.parent as View).isEnabled })
    }

    @Test
    fun anOpenedScriptGetsATabOverTheViewport() {
        val script = studio.insertObject("Script")
        studio.openScript(script)
        idle()
        fun editors() = descendants(a.window.decorView).filterIsInstance<ScriptEditor>()
        assertSame(script, editors().single().script)
        descendants(a.window.decorView).first { it is TextView && it.text == "✕" }.performClick()
        assertTrue(editors().isEmpty())
    }

    @Test
    fun aPluginMenuAlwaysAnswers() {
        var got = -2
        studio.pluginMenuHandler!!("Menu", listOf("One", "Two")) { got = it }
        ShadowDialog.getLatestDialog().dismiss(); idle()
        assertEquals(-1, got)
        studio.pluginMenuHandler!!("Menu", listOf("One", "Two")) { got = it }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1); idle()
        assertEquals(1, got)
    }

    @Test
    fun aPickedLuaPluginShowsItsToolbarButton() {
        val file = File(a.cacheDir, "Hello.lua").apply {
            writeText("""
                local button = plugin:CreateToolbar("Hello tools"):CreateButton("Wave", "Says hello", "")
                button.Click:Connect(function() print("hello from the plugin") end)
            """.trimIndent())
        }
        a.pickPluginFile()
        pick(Intent.ACTION_OPEN_DOCUMENT, file)
        tap("Plugins")
        tap("Wave")
        assertTrue(OutputLog.snapshot().any { it.text.contains("hello from the plugin") })
    }
}
