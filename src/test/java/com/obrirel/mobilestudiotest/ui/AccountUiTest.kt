/*
 * AccountUi against the stand-in for the platform's web API (stubs/), driven as a user through its
 * dialogs in a bare Activity: sign-in with a catalogue cookie (and a rejected one), switching
 * account and signing out on the account screen, installing catalogue plugin 2004 by id, the
 * playtest avatar of the signed-in account and the chooser's "another user" mode. Ids, names,
 * cookies and colours are those of stubs/catalogue/catalogue.json.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.Activity
import android.widget.TextView
import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.engine.Avatar
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.net.Accounts
import com.obrirel.mobilestudiotest.net.AuthRequiredException
import com.obrirel.mobilestudiotest.net.CloudPlace
import com.obrirel.mobilestudiotest.net.RobloxApi
import com.obrirel.mobilestudiotest.net.RobloxCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountUiTest {
    private val app = RuntimeEnvironment.getApplication() as StudioApp
    private val studio get() = app.studio
    @get:Rule val standIn = StandIn()
    private lateinit var a: Activity

    @Before
    fun start() {
        a = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Taps the clickable view that holds the text starting with [text] in the latest dialog. */
    private fun click(text: String) {
        val tv = descendants(latestDialog().window!!.decorView).first { it is TextView && it.text.startsWith(text) }
        tapTarget(tv)!!.performClick()
        idle()
    }

    /** Signs in through the dialog with [cookie]; true once onDone ran. */
    private fun signIn(cookie: String, wait: Boolean = true): Boolean {
        var done = false
        AccountUi.signIn(a) { done = true }
        answer(latestDialog(), cookie)
        if (wait) await { done }
        return done
    }

    @Test
    fun signInWithACookieMakesTheAccountCurrentAndListed() {
        signIn("stub-cookie-builder")
        assertEquals(1001L, Accounts.active(app)?.userId)
        assertEquals(listOf("StubBuilder"), Accounts.list(app).map { it.name })
        AccountUi.show(a, studio, Actions())
        await {
            descendants(latestDialog().window!!.decorView).any { it is TextView && it.text == "Signed in as Builder (@StubBuilder)" }
        }
    }

    @Test
    fun aRejectedCookieKeepsTheGuestSession() {
        signIn("not-a-cookie", wait = false)
        await { ShadowToast.getLatestToast() != null }
        assertTrue(RobloxApi.isGuest(app))
        assertEquals(emptyList<Accounts.Account>(), Accounts.list(app))
    }

    @Test
    fun switchAccountThenSignOut() {
        signIn("stub-cookie-builder")
        signIn("stub-cookie-player")
        assertEquals(1002L, Accounts.active(app)?.userId)

        AccountUi.show(a, studio, Actions())
        // The account screen reopens once each change is done.
        var screen = latestDialog()
        click("Builder (@StubBuilder)")
        await { latestDialog() !== screen }
        assertEquals(1001L, Accounts.active(app)?.userId)

        screen = latestDialog()
        click("Sign out")
        await { latestDialog() !== screen }
        assertNull(Accounts.active(app))
        assertEquals(listOf(1002L), Accounts.list(app).map { it.userId })
        // The platform ended the session too.
        RobloxApi.setCookie(app, "stub-cookie-builder")
        assertThrows(AuthRequiredException::class.java) { RobloxCloud.currentUser(app) }
    }

    @Test
    fun aPluginInstalledByIdShowsItsToolbarButton() {
        RobloxApi.setCookie(app, "stub-cookie-builder")
        AccountUi.installPluginId(a, studio, Actions(), 2004, "Part Maker")
        await { studio.pluginButtons.isNotEmpty() }
        assertEquals("Make Part", studio.pluginButtons[0].inst.name)
    }

    @Test
    fun aPlayTestWearsTheSignedInAccountsAvatarColours() {
        val v0 = Avatar.version
        signIn("stub-cookie-player")
        await { Avatar.version > v0 && !Avatar.loading }
        sizeView(studio)
        studio.startPlay()
        repeat(5) { studio.frame(1 / 60f) }
        val character = studio.play!!.character!!
        val colours = listOf("Head", "Torso", "Left Leg").map { PartData.color(character.findFirstChild(it)!!) }
        assertEquals(listOf("CC8E69", "C4281C", "1B2A35").map { Color3.fromHex(it) }, colours)
    }

    @Test
    fun theChooserDressesThePlayTestInAnotherUsersAvatar() {
        val v0 = Avatar.version
        AccountUi.chooseAvatar(a)
        val choices = Shadows.shadowOf(latestDialog())
        choices.clickOnItem(choices.items.indexOfFirst { it.startsWith("Another user's avatar") })
        idle()
        answer(latestDialog(), "StubPlayer")
        await { Avatar.mode(app) == Avatar.Mode.USER && Avatar.version > v0 && !Avatar.loading }
        assertEquals(1002L, Avatar.otherUser(app).first)
        assertEquals(Color3.fromHex("C4281C"), Avatar.current!!.colors["Torso"])
    }

    /** The activity's actions as far as AccountUi uses them: a changed plugin list is loaded. */
    private inner class Actions : MainActions {
        override fun pluginsChanged() = studio.plugins.loadAll()
        override fun pickPluginFile() {}
        override fun applyThemeChange() {}
        override fun exportSelection() {}
        override fun importToToolbox() {}
        override fun addSelectionToToolbox() {}
        override fun openPlaceBytes(name: String, bytes: ByteArray, cloud: CloudPlace?) {}
        override fun saveBytesAs(fileName: String, producer: () -> ByteArray) {}
    }
}
