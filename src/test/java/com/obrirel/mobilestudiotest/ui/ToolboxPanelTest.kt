/*
 * The toolbox's web jobs through the real MainActivity, with the stand-in for the platform's web
 * API (stubs/) behind Settings.webBase: a signed-in store search lists the catalogue's items with
 * thumbnails and a tap on a card inserts the model; a guest's tap asks to sign in; an audio search
 * lists the sound and Insert adds a Sound; Inventory → My Roblox items lists the account's models;
 * the store's mesh becomes a MeshPart sized from the mesh (loaded by id through AssetFetcher); a
 * script's MarketplaceService:GetProductInfo answers with the catalogue's name; a plugin uninstalled
 * from Inventory → Plugins leaves the list once confirmed. Ids, names and
 * cookies are those of stubs/catalogue/catalogue.json.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.RobloxApi
import com.obrirel.mobilestudiotest.net.RobloxCloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ToolboxPanelTest {
    @get:Rule val standIn = StandIn()
    private lateinit var a: MainActivity
    private val studio get() = a.studio
    private val workspace get() = studio.model.workspace

    @Before
    fun start() {
        // AssetFetcher keeps the first Application it is given (one per process on a device); under
        // Robolectric each test has a new one, whose sign-in the fetcher must see.
        AssetFetcher::class.java.getDeclaredField("app").apply { isAccessible = true }.set(AssetFetcher, null)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        newBaseplate(a)
        // A frame as the GL thread would run it gives the editor its view (inserts are placed from it).
        surface(a, 800, 600); frames(a)
    }

    /** Signs in as the sign-in dialog does: the cookie, then the platform names the user. */
    private fun signIn() {
        RobloxApi.setCookie(a, "stub-cookie-builder")
        RobloxCloud.currentUser(a)
    }

    /** Types [q] in the toolbox's search box and submits it. */
    private fun search(q: String) {
        val box = descendants(a.toolbox).filterIsInstance<EditText>().first { it.isShown }
        box.setText(q)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The shown view with text [text] in the toolbox, if any. */
    private fun shown(text: String) = descendants(a.toolbox).firstOrNull { it is TextView && it.text == text && it.isShown }

    private fun tap(text: String) {
        tapTarget(shown(text)!!)!!.performClick()
        idle()
    }

    /** The thumbnail of the store card named [name]. */
    private fun thumb(name: String) = descendants(shown(name)!!.parent as View).first { it is ImageView } as ImageView

    @Test
    fun aSignedInStoreSearchListsItemsWithThumbnailsAndATapInsertsTheModel() {
        signIn()
        search("tower")
        await { a.toolbox.items.map { it.name } == listOf("Stone Tower", "Golden Tower") }
        await { shown("Stone Tower") != null && shown("Golden Tower") != null && shown("Spinning Coin") == null }
        await { thumb("Stone Tower").drawable != null && thumb("Golden Tower").drawable != null }

        tap("Stone Tower")
        await { workspace.findFirstChild("Stone Tower") != null }
        assertEquals(listOf("Base", "Spire"), workspace.findFirstChild("Stone Tower")!!.children.map { it.name })
    }

    @Test
    fun aGuestInsertingAModelIsAskedToSignIn() {
        search("coin")
        await { shown("Spinning Coin") != null }
        tap("Spinning Coin")
        val d = latestDialog()
        assertTrue(d.isShowing)
        assertTrue(descendants(d.window!!.decorView).any { it is TextView && it.text == "Sign in to Roblox" })
        assertEquals(null, workspace.findFirstChild("Spinning Coin"))
    }

    @Test
    fun anAudioSearchListsTheSoundAndInsertAddsASound() {
        signIn()
        tap("Audio")
        search("beep")
        await { shown("Beep") != null }
        descendants(tapTarget(shown("Beep")!!)!!).first { it is TextView && it.text == "Insert" }.performClick()
        val sound = workspace.findFirstChild("Beep")!!
        assertEquals("Sound", sound.className)
        assertEquals("rbxassetid://2007", sound.get("SoundId").toString())
    }

    @Test
    fun theAccountsInventoryListsItsModels() {
        signIn()
        tap("Inventory")
        tap("My Roblox items")
        await { shown("2 items") != null }
        assertTrue(shown("Stone Tower") != null && shown("Spinning Coin") != null)
        assertEquals(null, shown("Golden Tower"))
    }

    @Test
    fun theStoresMeshBecomesAMeshPartSizedFromTheMesh() {
        signIn()
        tap("Meshes")
        search("tetrahedron")
        await { shown("Tetrahedron Mesh") != null }
        tap("Tetrahedron Mesh")
        await { workspace.findFirstChild("Tetrahedron Mesh") != null }
        val mp = workspace.findFirstChild("Tetrahedron Mesh")!!
        assertEquals("MeshPart", mp.className)
        assertEquals("rbxassetid://2005", mp.get("MeshId").toString())
        assertEquals(Vector3(2f, 2f, 2f), PartData.size(mp))
    }

    @Test
    fun aScriptsGetProductInfoReturnsTheCataloguesName() {
        InstanceFactory.create("Script").apply {
            set("Source", "print(game:GetService(\"MarketplaceService\"):GetProductInfo(2001).Name)", false)
            setParent(studio.editModel.findService("ServerScriptService")!!)
        }
        OutputLog.clear()
        val r = a.viewport.renderer
        studio.startPlay()
        await { r.onDrawFrame(null); "Stone Tower" in logged() }
    }

    @Test
    fun anUninstalledPluginLeavesTheInventorysPluginsListOnceConfirmed() {
        listOf("Hello.lua" to "print('hello')", "Tools.rbxmx" to """<roblox version="4"></roblox>""").forEach { (name, text) ->
            a.pickPluginFile()
            pick(a, Intent.ACTION_OPEN_DOCUMENT, File(a.cacheDir, name).apply { writeText(text) })
        }
        tap("Inventory"); tap("Plugins")
        fun uninstallHello(button: Int) {
            tap("Hello")
            latestDialog().listView.performItemClick(null, 1, 1); idle()
            latestDialog().getButton(button).performClick(); idle()
        }
        uninstallHello(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(shown("Hello") != null && shown("Tools") != null)
        uninstallHello(AlertDialog.BUTTON_POSITIVE)
        assertEquals(null, shown("Hello"))
        assertTrue(shown("Tools") != null)
    }
}
