/*
 * The settings dialog through the real MainActivity, opened from the ribbon as a user would: a
 * pasted custom theme can be picked (the rebuilt panels take its colours) and removed,
 * Confirm delete makes Delete ask (Cancel keeps the part), a fly speed typed in is still there for
 * a new activity, Forget all empties the remembered web permissions, and Hide windows hides the
 * panes while a play-test runs.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Theme
import com.obrirel.mobilestudiotest.net.WebPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class SettingsDialogTest {
    @get:Rule val standIn = StandIn()
    private lateinit var controller: ActivityController<MainActivity>
    private val a get() = controller.get()

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Settings live in one object for the whole test run: put back what the tests change. */
    @After
    fun stop() {
        Settings.themeName = "Dark"; Settings.saveCustomThemes(emptyList()); Ui.applyTheme(Theme.DARK)
        Settings.confirmDelete = false; Settings.flySpeed = 1f; Settings.hideWindowsInPlaytest = false
    }

    /** Opens the settings dialog from the ribbon. */
    private fun settings(): AlertDialog { ribbon(a, "Settings"); return latestDialog() }

    /** The row labelled [label] in the settings dialog [d]. */
    private fun row(d: AlertDialog, label: String) =
        descendants(d.window!!.decorView).first { it is TextView && it.text == label }.parent as ViewGroup

    /** The value [label]'s row shows. */
    private fun value(d: AlertDialog, label: String) = (row(d, label).getChildAt(1) as TextView).text.toString()

    private fun button(which: Int) { latestDialog().getButton(which).performClick(); idle(250) }

    @Test
    fun aPastedThemeIsPickedThenRemoved() {
        val d = settings()
        row(d, "Add theme…").performClick(); idle(250)
        descendants(latestDialog().window!!.decorView).filterIsInstance<EditText>().single()
            .setText("""{"name": "Mine", "light": true, "Panel": 4278190335}""")
        button(DialogInterface.BUTTON_POSITIVE)
        row(d, "Theme").performClick(); idle(250)
        latestDialog().listView.performItemClick(null, Theme.builtIn.size, 0); idle(250)
        assertEquals(0xFF0000FF.toInt(), Ui.PANEL)
        assertEquals(Theme.LIGHT.topbar, (a.topBar.background as ColorDrawable).color)
        // Removing the theme in use goes back to Dark.
        row(settings(), "Remove theme…").performClick(); idle(250)
        latestDialog().listView.performItemClick(null, 0, 0); idle(250)
        assertTrue(Settings.customThemes().isEmpty())
        assertEquals(Theme.DARK.panel, Ui.PANEL)
    }

    @Test
    fun confirmDeleteAsksAndCancelKeepsThePart() {
        val d = settings()
        row(d, "Confirm delete").performClick()
        assertEquals("On", value(d, "Confirm delete"))
        button(DialogInterface.BUTTON_NEGATIVE)
        // A frame gives the view its size, which the new part's spawn point needs.
        surface(a, 800, 600); frames(a)
        a.studio.insertPart(1)
        val part = a.studio.selection.single()
        ribbon(a, "Delete")
        assertEquals("Delete the selection?", shadowOf(latestDialog()).message)
        button(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(part.parent != null)
        ribbon(a, "Delete")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(null, part.parent)
    }

    @Test
    fun aFlySpeedOutlivesTheActivity() {
        row(settings(), "Fly speed").performClick(); idle(250)
        descendants(latestDialog().window!!.decorView).filterIsInstance<EditText>().single().setText("4")
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals(4f, a.studio.flySpeed)
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(4f, a.studio.flySpeed)
        assertEquals("4", value(settings(), "Fly speed"))
    }

    @Test
    fun forgetAllEmptiesTheWebPermissions() {
        a.getSharedPreferences("web_permissions", Context.MODE_PRIVATE).edit()
            .putBoolean("example.com", true).putBoolean("example.org", false).commit()
        val d = settings()
        assertEquals("2 sites", value(d, "Web permissions"))
        row(d, "Web permissions").performClick(); idle(250)
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(WebPermissions.remembered(a).isEmpty())
        assertEquals("0 sites", value(d, "Web permissions"))
    }

    @Test
    fun hideWindowsHidesThePanesInPlay() {
        Settings.hideWindowsInPlaytest = true
        val left = a.explorer.parent as View
        ribbon(a, "Play")
        assertEquals(View.GONE, left.visibility)
        assertEquals(View.GONE, a.output.visibility)
        ribbon(a, "Stop")
        assertEquals(View.VISIBLE, left.visibility)
        assertNotEquals(View.GONE, a.toolbox.visibility)
    }
}
