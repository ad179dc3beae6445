/*
 * The app's web calls (net/RobloxApi, net/Http) against the stand-in for the platform's web API (stubs/), started
 * in-process with Settings.webBase pointing at it: store search with details and thumbnails, the price filter and
 * paging, downloads by id (and the guest's sign-in error) and the account inventory. Ids, names and cookies are those
 * of stubs/catalogue/catalogue.json. Robolectric for SharedPreferences.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.render.RbxMesh
import com.obrirel.mobilestudiotest.ui.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebApiTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    @get:Rule val standIn = StandIn()

    @Test
    fun storeSearchListsTheCatalogueWithDetailsAndThumbnails() {
        val page = RobloxApi.search("tower", RobloxApi.Category.MODELS)
        assertEquals(listOf(2001L, 2002L), page.ids)
        val items = RobloxApi.details(page.ids)
        assertEquals(listOf("Stone Tower", "Golden Tower"), items.map { it.name })
        assertEquals(listOf(false, true), items.map { it.isPaid })
        assertEquals("StubBuilder", items[0].creator)
        assertEquals(listOf(2006L), RobloxApi.previewImages(2001))

        // The image URL names a platform host (what ImageLoader accepts) and is fetched from the stand-in.
        val url = RobloxApi.thumbnailUrls(page.ids).getValue(2001)
        assertTrue(url, WebPermissions.isRobloxHost(java.net.URL(url).host))
        val png = Http.get(url)
        assertEquals("PNG", String(png, 1, 3, Charsets.ISO_8859_1))
    }

    @Test
    fun priceFilterSplitsFreeFromPaidAndPagesFollowTheCursor() {
        assertEquals(listOf(2001L), RobloxApi.searchPriced("tower", RobloxApi.Category.MODELS, RobloxApi.Price.FREE, null).ids)
        assertEquals(listOf(2002L), RobloxApi.searchPriced("tower", RobloxApi.Category.MODELS, RobloxApi.Price.PAID, null).ids)
        val first = RobloxApi.search("", RobloxApi.Category.MODELS, num = 2)
        val second = RobloxApi.search("", RobloxApi.Category.MODELS, first.nextCursor, num = 2)
        assertEquals(listOf(2001L, 2002L, 2003L), first.ids + second.ids)
        assertNull(second.nextCursor)
    }

    @Test
    fun downloadsByIdNeedSignInAndGiveTheFiles() {
        assertThrows(AuthRequiredException::class.java) { RobloxApi.downloadAsset(ctx, 2001) }

        RobloxApi.setCookie(ctx, "stub-cookie-builder")
        val doc = RbxFile.read(RobloxApi.downloadAsset(ctx, 2001))
        assertEquals(listOf("Stone Tower"), doc.roots.map { it.name })
        assertEquals(4, RbxMesh.parse(RobloxApi.downloadAsset(ctx, 2005)).triangles)
        // A paid model the account does not own is refused.
        assertThrows(AuthRequiredException::class.java) { RobloxApi.downloadAsset(ctx, 2002) }
    }

    @Test
    fun inventoryNeedsSignInAndListsTheAccountsItems() {
        assertThrows(AuthRequiredException::class.java) { RobloxApi.inventory(ctx, 1001, 10, null) }

        RobloxApi.setCookie(ctx, "stub-cookie-builder")
        val (items, next) = RobloxApi.inventory(ctx, 1001, 10, null)
        assertEquals(listOf("Spinning Coin", "Stone Tower"), items.map { it.name })
        assertNull(next)
    }
}
