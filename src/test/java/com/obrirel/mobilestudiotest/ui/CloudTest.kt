/*
 * The cloud places (ui/CloudUi) through the real MainActivity against the stand-in for the
 * platform's web API (stubs/), signed in as StubBuilder with its cookie only: the start screen lists
 * its game Stub Obby; its place opens in the editor; after an edit, Publish asks for the API key the
 * upload needs, uploads, and the versions list shows the new version, whose download holds the
 * edit; the cloud entry in recents opens it too. New game makes a game and opens its place, and the
 * start screen then lists it. The avatar settings dialog saves the avatar and collision types picked
 * and shows them when opened again. Ids, names, cookies and keys are those of stubs/catalogue/catalogue.json.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.view.View
import android.widget.RadioButton
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.net.CloudPlace
import com.obrirel.mobilestudiotest.net.RobloxApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class CloudTest {
    private val app = RuntimeEnvironment.getApplication() as StudioApp
    @get:Rule val standIn = StandIn()
    private lateinit var a: MainActivity
    private val catalogue get() = standIn.stub.catalogue

    @Before
    fun start() {
        RobloxApi.setCookie(app, "stub-cookie-builder")
        RobloxApi.setUser(app, 1001, "StubBuilder", "Builder")
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Waits for a dialog shown after [before] and returns it. */
    private fun dialogAfter(before: AlertDialog?): AlertDialog {
        await { latest().let { it != null && it !== before && it.isShowing } }
        return latest()!!
    }

    /** Taps the first text [text] under [root] that something around it takes taps for. */
    private fun tap(root: View, text: String) {
        tappable(root, text).performClick()
        idle()
    }

    /** Opens Stub Obby's place from the start screen's games and gives the list of places it was picked from. */
    private fun openStubObby(): AlertDialog {
        await { "Stub Obby" in shownTexts(startScreen(a)!!) }
        tap(startScreen(a)!!, "Stub Obby")
        val places = dialogAfter(null)
        tap(places.window!!.decorView, "Stub Obby")
        await { a.studio.cloud != null }
        return places
    }

    @Test
    fun openEditPublishAndOpenTheNewVersion() {
        val places = openStubObby()
        assertEquals(CloudPlace(4001, 5001, "Stub Obby"), a.studio.cloud)
        assertNull(startScreen(a))
        a.studio.setProp(a.studio.editModel.workspace.findFirstChild("Step3")!!, "Name", "Finish")
        assertTrue(a.studio.dirty)

        // The cookie alone can't upload: the API key is asked for through the sign-in, then the upload goes.
        ribbon(a, "Publish")
        val ask = dialogAfter(places)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val signIn = dialogAfter(ask)
        answer(signIn, "stub-key-builder", 1)
        await { !a.studio.dirty }
        assertEquals(2, synchronized(catalogue) { catalogue.place(5001)!!.second.versions.size })

        ribbon(a, "Versions")
        val versions = dialogAfter(signIn)
        assertTrue(shadowOf(versions).items[0].toString().startsWith("Version 2 · published"))
        var before = a.studio.editModel
        shadowOf(versions).clickOnItem(0)
        await { a.studio.editModel !== before }
        assertNotNull(a.studio.editModel.workspace.findFirstChild("Finish"))

        // The recent cloud entry (listed after the game) downloads the place again.
        before = a.studio.editModel
        home(a)
        taps(startScreen(a)!!, "Stub Obby").last().performClick()
        await { a.studio.editModel !== before }
        assertNotNull(a.studio.editModel.workspace.findFirstChild("Finish"))
        assertEquals(5001L, a.studio.cloud?.placeId)
    }

    @Test
    fun theAvatarSettingsDialogSavesTheNewChoices() {
        // Host set-up: the JDK's HttpURLConnection, which serves the app's requests under Robolectric, refuses
        // PATCH, which Android's sends; it takes the place of TRACE in the JDK's list of methods.
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        val places = openStubObby()
        fun radio(d: AlertDialog, label: String) = descendants(d.window!!.decorView).filterIsInstance<RadioButton>().first { it.text == label }

        ribbon(a, "Avatar")
        val dialog = dialogAfter(places)
        assertTrue(radio(dialog, "R15").isChecked && radio(dialog, "Outer box").isChecked)
        radio(dialog, "R6").performClick(); radio(dialog, "Inner box").performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val config = synchronized(catalogue) { catalogue.game(4001)!!.config }
        await { synchronized(catalogue) { config["universeAvatarType"] == "MorphToR6" } }
        assertEquals("InnerBox", synchronized(catalogue) { config["universeCollisionType"] })

        ribbon(a, "Avatar")
        val again = dialogAfter(dialog)
        assertTrue(radio(again, "R6").isChecked && radio(again, "Inner box").isChecked)
        assertFalse(radio(again, "R15").isChecked || radio(again, "Outer box").isChecked)
    }

    @Test
    fun newGameOpensItsPlaceAndIsListed() {
        await { "Stub Obby" in shownTexts(startScreen(a)!!) }
        tap(startScreen(a)!!, "New game")
        val prompt = dialogAfter(null)
        answer(prompt, "Second Obby")
        await { a.studio.cloud != null }
        assertNotNull(a.studio.editModel.workspace.findFirstChild("Baseplate"))
        val game = synchronized(catalogue) { catalogue.game(a.studio.cloud!!.universeId)!! }
        assertEquals(game.places[0].id, a.studio.cloud!!.placeId)

        // The list shows it under the stand-in's name for it (the rename is a PATCH, which the JDK's
        // connection under Robolectric refuses unless a test allowed it; on Android it is the name given).
        home(a)
        await { shownTexts(startScreen(a)!!).containsAll(listOf("Stub Obby", game.name)) }
    }
}
