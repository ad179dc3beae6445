/*
 * Wraps the Roblox web endpoints the app uses for marketplace and audio search, bulk item details,
 * thumbnails, inventory pages and asset file downloads, and keeps the sign-in values in shared
 * preferences. Searches return only ids and a paging cursor, and callers then pass those ids to
 * details() and thumbnailUrls() to get something they can show. Credentials are read again from
 * preferences on every call that needs them, so a setter takes effect on the next request without
 * any other shared state. Downloads try the API key first and then the cookie, use an anonymous
 * request only when neither is saved, and turn 401/403 answers into AuthRequiredException.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Roblox web API calls and the saved sign-in credentials. */
object RobloxApi {
    fun storeUrl(id: Long) = "https://create.roblox.com/store/asset/$id"

    /** Category IDs accepted by the marketplace/search API. */
    enum class Category(val id: Int, val label: String) {
        /**
         * Each id is sent as a path segment of the v1 marketplace search URL; v2Category maps the
         * same entries to the names the v2 search expects.
         */
        MODELS(10, "Models"),
        DECALS(13, "Decals"),
        AUDIO(3, "Audio"),
        MESHES(40, "Meshes"),
        PLUGINS(38, "Plugins"),
        ;
    }

    /**
     * Holds one asset's metadata as built by details(); every field after endorsed defaults to
     * zero or empty when the response lacks it.
     */
    class Item(
        val id: Long,
        val name: String,
        val creator: String,
        val verified: Boolean,
        val description: String,
        val upVotes: Int,
        val downVotes: Int,
        val hasScripts: Boolean,
        val endorsed: Boolean,
        val priceCents: Long = 0,
        val scriptCount: Int = 0,
        val meshParts: Int = 0,
        val triangles: Int = 0,
        val animations: Int = 0,
        val sounds: Int = 0,
        val created: String = "",
        val updated: String = "",
        val creatorId: Long = 0,
        val creatorIsGroup: Boolean = false,
        val category: String = "",
    ) {
        /**
         * Paid means a positive cent price; details() stores 0 both for free products and for
         * items with no product data.
         */
        val isPaid: Boolean get() = priceCents > 0
        /**
         * The cents are split into whole and fractional parts, so 1505 becomes "$15.05" and 7
         * becomes "$0.07".
         */
        val priceText: String
            get() = if (priceCents <= 0) "Free"
            else "$" + String.format("%d.%02d", priceCents / 100, priceCents % 100)
        /**
         * Uses integer division, so 7 up and 3 down gives 70, and 2 up and 1 down gives 66; -1
         * marks an item with no votes, which callers must not show as a percentage.
         */
        val likePercent: Int
            get() = if (upVotes + downVotes > 0) (upVotes * 100 / (upVotes + downVotes)) else -1
    }

    /**
     * nextCursor is null on the last page; total is the server's count and is 0 when the field is
     * missing.
     */
    class Page(val ids: List<Long>, val nextCursor: String?, val total: Int)

    /**
     * ANY sends searchPriced() to the v1 search, while FREE and PAID become cent bounds on the v2
     * search.
     */
    enum class Price(val label: String) { ANY("Any price"), FREE("Free"), PAID("Paid") }

    /** Category names used by the v2 asset search. */
    private fun v2Category(c: Category) = when (c) {
        // The when is exhaustive over Category, so adding an enum entry without a branch here
        // fails to compile.
        Category.MODELS -> "Model"
        Category.DECALS -> "Decal"
        Category.AUDIO -> "Audio"
        Category.MESHES -> "MeshPart"
        Category.PLUGINS -> "Plugin"
    }

    /** Asset search with a free/paid price filter. Returns ids only; caller hydrates with details(). */
    fun searchPriced(
        keyword: String,
        category: Category,
        price: Price,
        cursor: String?,
        num: Int = 30,
    ): Page {
        // Any price: plain v1 marketplace search.
        if (price == Price.ANY) return search(keyword, category, cursor, num)
        // Both priced filters share this v2 search, which uses pageToken and nextPageToken where
        // the v1 search uses cursor and nextPageCursor.
        val sb = StringBuilder(
            "https://apis.roblox.com/toolbox-service/v2/assets:search" +
                "?searchCategoryType=${v2Category(category)}" +
                "&maxPageSize=$num"
        )
        if (keyword.isNotBlank()) sb.append("&query=").append(enc(keyword.trim()))
        // FREE caps the price at 0 cents and PAID requires at least 1 cent, so the two filters
        // never return the same asset.
        sb.append(if (price == Price.FREE) "&maxPriceCents=0" else "&minPriceCents=1")
        if (cursor != null) sb.append("&pageToken=").append(enc(cursor))
        val j = Http.json(sb.toString())
        val arr = j.optJSONArray("creatorStoreAssets") ?: JSONArray()
        // Entries without an asset object or with id 0 are skipped, so ids can hold fewer than num
        // entries.
        val ids = (0 until arr.length()).mapNotNull {
            arr.optJSONObject(it)?.optJSONObject("asset")?.optLong("id")?.takeIf { id -> id != 0L }
        }
        // A missing token comes back as an empty string, and a JSON null can come back as the text
        // "null"; both mean there is no further page.
        val next = j.optString("nextPageToken")
        return Page(ids, if (next.isNotEmpty() && next != "null") next else null, j.optInt("totalResults"))
    }

    /** Price quantity (significand × 10^exponent) converted to cents. */
    private fun cents(q: JSONObject?): Long {
        // Null input and a zero significand both give 0 cents.
        if (q == null) return 0
        val s = q.optLong("significand")
        val e = q.optInt("exponent")
        if (s == 0L) return 0
        // Adding 2 to the exponent turns units into cents: significand 499 with exponent -2 gives
        // 499 × 10^0 = 499 cents, and significand 5 with exponent 0 gives 500.
        val v = s * Math.pow(10.0, (e + 2).toDouble())
        // Rounding absorbs floating-point error from pow before the value becomes a Long.
        return Math.round(v)
    }

    /** Extra preview image asset ids via the single-asset v2 endpoint. */
    fun previewImages(id: Long): List<Long> = try {
        val j = Http.json("https://apis.roblox.com/toolbox-service/v2/assets/$id")
        val arr = j.optJSONObject("asset")?.optJSONObject("previewAssets")
            ?.optJSONArray("imagePreviewAssets") ?: JSONArray()
        (0 until arr.length()).map { arr.optLong(it) }.filter { it != 0L }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Keywords, cursors and page tokens all pass through here before they go into a query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Always asks for verified and unverified creators alike; keyword and cursor are added only
     * when present.
     */
    fun search(keyword: String, category: Category = Category.MODELS, cursor: String? = null, num: Int = 30): Page {
        val sb = StringBuilder(
            "https://apis.roblox.com/toolbox-service/v1/marketplace/${category.id}" +
                "?num=$num&includeOnlyVerifiedCreators=false"
        )
        if (keyword.isNotBlank()) sb.append("&keyword=").append(enc(keyword.trim()))
        if (cursor != null) sb.append("&cursor=").append(enc(cursor))
        val j = Http.json(sb.toString())
        val data = j.optJSONArray("data") ?: JSONArray()
        // Unlike the v2 search, a data entry with no id throws instead of being skipped.
        val ids = (0 until data.length()).map { data.getJSONObject(it).getLong("id") }
        val next = j.optString("nextPageCursor")
        return Page(ids, if (next.isNotEmpty() && next != "null") next else null, j.optInt("totalResults"))
    }

    /** Bulk metadata for the requested ids, in the requested order. */
    fun details(ids: List<Long>): List<Item> {
        // Returns early so that an empty list never produces a request with an empty assetIds
        // parameter.
        if (ids.isEmpty()) return emptyList()
        val j = Http.json("https://apis.roblox.com/toolbox-service/v1/items/details?assetIds=" + ids.joinToString(","))
        val data = j.optJSONArray("data") ?: JSONArray()
        val byId = HashMap<Long, Item>()
        for (i in 0 until data.length()) {
            val o = data.getJSONObject(i)
            val a = o.optJSONObject("asset") ?: continue
            val cr = o.optJSONObject("creator")
            val v = o.optJSONObject("voting")
            val tech = a.optJSONObject("modelTechnicalDetails")
            val counts = tech?.optJSONObject("instanceCounts")
            // The fiat product is preferred over the creator-store product; whichever is found
            // supplies both the isFree flag and the price.
            val prod = o.optJSONObject("fiatProduct") ?: o.optJSONObject("creatorStoreProduct")
            // When isFree is missing or false, the price comes from purchasePrice; a missing
            // quantity goes through cents(null) and gives 0.
            val isFree = prod?.optBoolean("isFree") == true
            val price = if (isFree) 0L else
                cents(prod?.optJSONObject("purchasePrice")?.optJSONObject("quantity"))
            val item = Item(
                id = a.getLong("id"),
                name = a.optString("name"),
                creator = cr?.optString("name") ?: "",
                verified = cr?.optBoolean("isVerifiedCreator") == true,
                description = a.optString("description"),
                upVotes = v?.optInt("upVotes") ?: 0,
                downVotes = v?.optInt("downVotes") ?: 0,
                hasScripts = a.optBoolean("hasScripts") || (counts?.optInt("script") ?: 0) > 0,
                endorsed = a.optBoolean("isEndorsed"),
                priceCents = price,
                scriptCount = a.optInt("scriptCount", counts?.optInt("script") ?: 0),
                meshParts = counts?.optInt("meshPart") ?: 0,
                triangles = tech?.optJSONObject("objectMeshSummary")?.optInt("triangles") ?: 0,
                animations = counts?.optInt("animation") ?: 0,
                sounds = counts?.optInt("audio") ?: 0,
                created = a.optString("createdUtc"),
                updated = a.optString("updatedUtc"),
                creatorId = cr?.optLong("id") ?: 0L,
                creatorIsGroup = cr?.optInt("type") == 2,
                category = a.optString("categoryPath"),
            )
            // Keyed by id so that the loop below can restore the caller's order whatever order the
            // server answers in.
            byId[item.id] = item
        }
        // Ids the server did not return are dropped, and an id requested twice gives the same Item
        // twice.
        return ids.mapNotNull { byId[it] }
    }

    /** Thumbnail image URLs (empty while still pending). */
    fun thumbnailUrls(ids: List<Long>, size: String = "150x150"): Map<Long, String> {
        // Ids are joined with commas into one request, so the caller decides how many go into a
        // batch.
        val j = Http.json(
            "https://thumbnails.roblox.com/v1/assets?assetIds=${ids.joinToString(",")}" +
                "&size=$size&format=Png&isCircular=false"
        )
        val out = HashMap<Long, String>()
        val data = j.optJSONArray("data") ?: return out
        for (i in 0 until data.length()) {
            val o = data.getJSONObject(i)
            val id = o.optLong("targetId")
            // Completed entries map to their image URL and Pending entries to an empty string,
            // which the caller can retry later; any other state leaves the id out of the map.
            when (o.optString("state")) {
                "Completed" -> out[id] = o.optString("imageUrl")
                "Pending" -> out[id] = ""
                else -> {}
            }
        }
        return out
    }

    // ---- Auth: either an Open Cloud API key or a .ROBLOSECURITY cookie ------

    private const val PREFS = "roblox_auth"
    /**
     * Both getters return an empty string rather than null when nothing is saved, and the other
     * checks here rely on that.
     */
    fun apiKey(ctx: Context): String = ctx.getSharedPreferences(PREFS, 0).getString("apiKey", "") ?: ""
    fun cookie(ctx: Context): String = ctx.getSharedPreferences(PREFS, 0).getString("cookie", "") ?: ""

    /** Store both credentials at once. The cookie is trimmed and a pasted
     *  ".ROBLOSECURITY=" prefix is removed. */
    fun setCredentials(ctx: Context, apiKey: String, cookie: String) {
        // Both values are written in one editor commit, so a reader never sees one updated without
        // the other; for example " .ROBLOSECURITY=abc " is stored as "abc".
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putString("apiKey", apiKey.trim())
            .putString("cookie", cookie.trim().removePrefix(".ROBLOSECURITY=").trim())
            .apply()
    }

    /**
     * Uses the same cleanup as setCredentials() and leaves the saved API key untouched.
     */
    fun setCookie(ctx: Context, cookie: String) {
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putString("cookie", cookie.trim().removePrefix(".ROBLOSECURITY=").trim())
            .apply()
    }

    /** True when no cookie is saved. */
    fun isGuest(ctx: Context): Boolean = cookie(ctx).isEmpty()

    fun setApiKey(ctx: Context, key: String) {
        // Only the key is trimmed; no prefix is removed.
        ctx.getSharedPreferences(PREFS, 0).edit().putString("apiKey", key.trim()).apply()
    }

    /**
     * Either credential is enough, while isGuest() looks only at the cookie, so an API-key-only
     * user counts as a guest.
     */
    fun hasCredentials(ctx: Context): Boolean = apiKey(ctx).isNotEmpty() || cookie(ctx).isNotEmpty()

    fun userName(ctx: Context): String = ctx.getSharedPreferences(PREFS, 0).getString("userName", "") ?: ""
    fun displayName(ctx: Context): String = ctx.getSharedPreferences(PREFS, 0).getString("displayName", "") ?: ""
    fun userId(ctx: Context): Long = ctx.getSharedPreferences(PREFS, 0).getLong("userId", 0)
    /**
     * Writes all three user fields together; displayName is stored as an empty string when it is
     * not given.
     */
    fun setUser(ctx: Context, id: Long, name: String, displayName: String = "") {
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putLong("userId", id).putString("userName", name)
            .putString("displayName", displayName).apply()
    }

    // ---- Audio search -------------------------------------------------------

    class AudioQuery(
        val keyword: String = "",
        val type: String? = null,
        val sort: String = "Relevance",
        val minSeconds: Int = 0,
        val maxSeconds: Int? = null,
        val chart: String = "None",
        val artist: String = "",
    )

    /**
     * Built by searchAudio() from the v2 response, or by searchAudioLegacy(), which fills only id,
     * name, creator and verified with real data.
     */
    class AudioItem(
        val id: Long, val name: String, val artist: String, val title: String,
        val seconds: Int, val type: String, val creator: String,
        val verified: Boolean, val album: String,
    )

    /** One page of audio search results. */
    class AudioPage(val items: List<AudioItem>, val nextToken: String?)

    /**
     * ctx can be null, and then the request goes out without a cookie.
     */
    fun searchAudio(ctx: Context?, q: AudioQuery, pageToken: String?, pageSize: Int = 30): AudioPage {
        var url = "https://apis.roblox.com/toolbox-service/v2/assets:search" +
            "?searchCategoryType=Audio&maxPageSize=$pageSize&includeOnlyVerifiedCreators=false"
        val sb = StringBuilder(url)
        if (q.keyword.isNotBlank()) sb.append("&query=").append(enc(q.keyword.trim()))
        q.type?.let { sb.append("&audioTypes=$it") }
        /**
         * Relevance sends no sort parameters; AudioDuration sorts ascending, and every other sort
         * category sorts descending.
         */
        if (q.sort != "Relevance") {
            sb.append("&sortCategory=${q.sort}")
            val desc = q.sort == "AudioDuration" // duration defaults to shortest
            sb.append("&sortDirection=").append(if (desc) "Ascending" else "Descending")
        }
        if (q.minSeconds > 0) sb.append("&audioMinDurationSeconds=${q.minSeconds}")
        q.maxSeconds?.let { sb.append("&audioMaxDurationSeconds=$it") }
        /**
         * A chart other than None also asks for top-chart results to be included.
         */
        if (q.chart != "None") sb.append("&musicChartType=${q.chart}&includeTopCharts=true")
        if (q.artist.isNotBlank()) sb.append("&audioArtist=").append(enc(q.artist))
        if (pageToken != null) sb.append("&pageToken=").append(enc(pageToken))

        val cookie = ctx?.let { com.obrirel.mobilestudiotest.net.RobloxApi.cookie(it) } ?: ""
        /**
         * The cookie header is sent only when a non-empty cookie is saved.
         */
        val headers = if (cookie.isNotEmpty()) mapOf("Cookie" to ".ROBLOSECURITY=$cookie") else emptyMap()
        val r = Http.get(sb.toString(), headers)
        val j = JSONObject(String(r, Charsets.UTF_8))
        /**
         * The result array is looked up under three names in turn; when none is present the page
         * is empty rather than an error.
         */
        val arr = j.optJSONArray("creatorStoreAssets") ?: j.optJSONArray("assets") ?: j.optJSONArray("data")
            ?: JSONArray()
        val items = ArrayList<AudioItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // An entry may wrap its fields in an asset object or carry them at the top level; both
            // shapes are read the same way.
            val a = o.optJSONObject("asset") ?: o
            // Entries without an id are skipped, so items can hold fewer than pageSize entries.
            val id = a.optLong("id"); if (id == 0L) continue
            // Audio fields are read from audioDetails, then audio, then the asset itself, and each
            // optString and optInt falls back to the asset's own field.
            val ad = a.optJSONObject("audioDetails") ?: a.optJSONObject("audio") ?: a
            val cr = o.optJSONObject("creator") ?: a.optJSONObject("creator")
            items.add(
                AudioItem(
                    id = id,
                    name = a.optString("name"),
                    artist = ad.optString("artist", a.optString("artist")),
                    title = ad.optString("title", a.optString("title")),
                    seconds = ad.optInt("durationSeconds", ad.optInt("duration", a.optInt("durationSeconds"))),
                    type = ad.optString("audioType", a.optString("audioType", a.optString("assetSubType", ""))),
                    creator = cr?.optString("name") ?: "",
                    verified = cr?.optBoolean("verified") == true || cr?.optBoolean("isVerifiedCreator") == true,
                    album = ad.optString("album", a.optString("album")),
                )
            )
        }
        /**
         * Same empty-or-"null" rule for the page token as in the other searches.
         */
        val next = j.optString("nextPageToken")
        return AudioPage(items, if (next.isNotEmpty() && next != "null") next else null)
    }

    /** Audio keyword search via the v1 marketplace search and details(). */
    fun searchAudioLegacy(keyword: String, cursor: String?): AudioPage {
        // Passes the cursor straight through, so paging follows the v1 marketplace search.
        val p = search(keyword, Category.AUDIO, cursor)
        // Ids are fetched in batches of 30; each Item's creator fills both artist and creator, its
        // name doubles as title, and duration and type are left as 0 and empty.
        val items = p.ids.chunked(30).flatMap { details(it) }.map {
            AudioItem(it.id, it.name, it.creator, it.name, 0, "", it.creator, it.verified, "")
        }
        return AudioPage(items, p.nextCursor)
    }

    // ---- Inventory. Sends the .ROBLOSECURITY cookie when one is saved. ----

    class InvItem(val id: Long, val name: String, val created: String)

    /** One page of a user's inventory by asset type. */
    fun inventory(ctx: Context, userId: Long, assetType: Int, cursor: String?): Pair<List<InvItem>, String?> {
        /**
         * The cookie is optional here; without one the request is sent anonymously and a 401 is
         * reported as needing sign-in.
         */
        val cookie = cookie(ctx)
        val headers = if (cookie.isNotEmpty()) mapOf("Cookie" to ".ROBLOSECURITY=$cookie") else emptyMap()
        val cur = if (cursor != null) "&cursor=" + enc(cursor) else ""
        /**
         * Asks for up to 100 entries per page, newest first, and adds the cursor only when paging.
         */
        val url = "https://inventory.roblox.com/v2/users/$userId/inventory/$assetType?limit=100&sortOrder=Desc$cur"
        val r = Http.call(url, headers = headers)
        /**
         * A 401 is checked before the general status check, so it becomes AuthRequiredException
         * instead of HttpException.
         */
        if (r.code == 401) throw AuthRequiredException("Sign in again to see your inventory.")
        if (!r.ok) throw HttpException(r.code, Http.describe(r.code, r.body))
        val j = JSONObject(r.text)
        val arr = j.optJSONArray("data") ?: JSONArray()
        val out = ArrayList<InvItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Reads assetId and falls back to id; entries with neither are skipped, and a missing
            // name becomes "Asset <id>".
            val id = o.optLong("assetId", o.optLong("id")); if (id == 0L) continue
            out.add(InvItem(id, o.optString("assetName", o.optString("name", "Asset $id")), o.optString("created")))
        }
        val next = j.optString("nextPageCursor")
        return Pair(out, if (next.isNotEmpty() && next != "null") next else null)
    }

    // ---- Asset downloads ---------------------------------------------------

    /** Pull a numeric asset id out of "123456", or "...?id=123456", ".../asset/?id=", rbxassetid://. */
    fun parseAssetId(text: String): Long? {
        // Plain digits are taken as they stand, so "123456" gives 123456 before the regex runs.
        val t = text.trim()
        t.toLongOrNull()?.let { return it }
        Regex("(?:[?&]id=|/asset/|/library/|/catalog/|/store/asset/|/plugins/|/models/|rbxassetid://)(\\d+)", RegexOption.IGNORE_CASE)
            .find(t)?.groupValues?.get(1)?.toLongOrNull()?.let { return it }
        return null
    }

    /**
     * Download an asset's file bytes. The Open Cloud asset-delivery API (API key)
     * is tried first, then the assetdelivery endpoints with the .ROBLOSECURITY cookie.
     * [version] targets a specific historical version.
     */
    fun downloadAsset(ctx: Context, id: Long, version: Int? = null): ByteArray {
        // Both credentials are read at the start, so each later branch works from the same
        // snapshot.
        val apiKey = apiKey(ctx)
        val cookie = cookie(ctx)
        // The version goes into the legacy endpoint as a query parameter, while the other two
        // endpoints take it as a path segment.
        val v = version?.let { "&version=$it" } ?: ""
        // Keeps the most useful failure seen so far, to be thrown once every allowed route has
        // failed.
        var lastError: Exception? = null

        if (apiKey.isNotEmpty()) {
            try {
                val path = if (version != null) "assetId/$id/version/$version" else "assetId/$id"
                val j = Http.json(
                    "https://apis.roblox.com/asset-delivery-api/v1/$path",
                    mapOf("x-api-key" to apiKey)
                )
                val loc = j.optString("location")
                // The API answers with a location to fetch, not the file itself; an empty location
                // is recorded as an error and the cookie route is tried next.
                if (loc.isNotEmpty()) return ungzip(Http.get(loc))
                lastError = IOException("No download location returned")
            } catch (e: Exception) {
                lastError = e
            }
        }
        if (cookie.isNotEmpty()) {
            try {
                val h = mapOf("Cookie" to ".ROBLOSECURITY=$cookie")
                val ver = version?.let { "/version/$it" } ?: ""
                val j = Http.json("https://assetdelivery.roblox.com/v2/assetId/$id$ver", h)
                val loc = j.optJSONArray("locations")?.optJSONObject(0)?.optString("location")
                if (!loc.isNullOrEmpty()) return ungzip(Http.get(loc))
                // When v2 gives no location, the legacy v1 endpoint is fetched with the same
                // cookie.
                return ungzip(Http.get("https://assetdelivery.roblox.com/v1/asset/?id=$id$v", h))
            } catch (e: Exception) {
                lastError = e
                // Retries the legacy endpoint once after any cookie-path failure, but the error
                // kept is still the first one from this route.
                try {
                    return ungzip(
                        Http.get(
                            "https://assetdelivery.roblox.com/v1/asset/?id=$id$v",
                            mapOf("Cookie" to ".ROBLOSECURITY=$cookie")
                        )
                    )
                } catch (e2: Exception) {
                    // keep the original error
                }
            }
        }
        // The anonymous public endpoint is used only when no credential at all is saved.
        if (apiKey.isEmpty() && cookie.isEmpty()) {
            // No credentials: try the legacy public endpoint.
            // 401/403 here means Roblox wants sign-in.
            try {
                return ungzip(Http.get("https://assetdelivery.roblox.com/v1/asset/?id=$id$v"))
            } catch (e: HttpException) {
                // Here 401/403 means the asset needs sign-in; any other HTTP error is rethrown
                // unchanged.
                if (e.code == 401 || e.code == 403) throw AuthRequiredException("Roblox requires sign-in to download assets.")
                throw e
            }
        }
        // Auth present but download failed.
        val le = lastError
        // With credentials saved, a 401/403 as the last error means they were rejected.
        if (le is HttpException && (le.code == 401 || le.code == 403)) {
            throw AuthRequiredException("Roblox rejected the saved credentials (HTTP ${le.code}). Try signing in again.")
        }
        // Falls back to a generic IOException only when no attempt recorded an error.
        throw lastError ?: IOException("Download failed")
    }

    fun ungzip(b: ByteArray): ByteArray {
        // Checks the two gzip magic bytes; the second is masked because 0x8B is negative as a
        // signed byte. Any other data, including input of two bytes or fewer, is returned
        // unchanged.
        if (b.size > 2 && b[0].toInt() == 0x1F && (b[1].toInt() and 0xFF) == 0x8B)
            return GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }
        return b
    }
}
