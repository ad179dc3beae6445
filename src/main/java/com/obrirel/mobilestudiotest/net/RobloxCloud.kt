/*
 * Talks to Roblox web endpoints to list the signed-in user's experiences, groups, places and
 * versions, to create experiences, to read and change avatar settings and to upload place
 * versions. Cookie-authenticated calls go through authed, which adds the session cookie and
 * refreshes the CSRF token. json builds on authed, adds retries when throttled and parses the
 * body. The listing methods combine several endpoints and fall back to the next when one fails,
 * yet always let AuthRequiredException through. The cached CSRF token is the only mutable state;
 * it is shared by every caller and thread and is cleared by resetSession and logout.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

object RobloxCloud {

    class User(val id: Long, val name: String, val displayName: String)
    /**
     * role and rank are "" and 0 for groups known only from the Studio or can-manage lists, which
     * carry neither.
     */
    class Group(val id: Long, val name: String, val role: String, val rank: Int)
    /** [studioListed] holds the ids of the groups that the Studio start page or the
     *  can-manage list returned; games the universe search finds for these groups are
     *  not re-checked for edit permission. */
    class GroupList(val groups: List<Group>, val studioListed: Set<Long>)
    /**
     * groupId 0 means the game is not known to belong to a group; updated is the raw timestamp
     * text from the response, or "" for a game just created by createGame.
     */
    class Game(
        val universeId: Long,
        val name: String,
        val rootPlaceId: Long,
        val updated: String,
        val owner: String,
        val groupId: Long = 0,
    )
    class Place(val id: Long, val name: String, val universeId: Long)
    /**
     * published is mutable because readVersions first builds entries from saved versions and then
     * marks the ones that also appear among the published versions.
     */
    class Version(val number: Int, val created: String, var published: Boolean)

    /**
     * The last CSRF token Roblox handed out, sent along with cookie-authenticated requests.
     */
    @Volatile private var csrf: String? = null

    /**
     * With the token cleared, the next authed call is sent without one, and the 403 it gets back
     * supplies a new token through the retry in authed.
     */
    fun resetSession() {
        csrf = null
    }

    /**
     * URL-encodes a value for use as a query parameter (e.g. a
     * pagination cursor).
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Throws before any network call when no cookie is stored, so every authed request needs a
     * stored sign-in.
     */
    private fun cookieHeader(ctx: Context): Map<String, String> {
        val c = RobloxApi.cookie(ctx)
        if (c.isEmpty()) throw AuthRequiredException("Sign in to your Roblox account first (tap the account button at the top right).")
        return mapOf("Cookie" to ".ROBLOSECURITY=$c")
    }

    /**
     * A cookie-authenticated request with Roblox's CSRF handling: when a
     * call is rejected with HTTP 403 and a new x-csrf-token header, the
     * token is cached and the request is retried once with it. HTTP 401
     * means the sign-in has expired.
     */
    fun authed(
        ctx: Context,
        url: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String? = null,
    ): Http.Response {
        val base = cookieHeader(ctx)
        // The first attempt sends the cached token when there is one, so a valid token costs a
        // single request.
        val sent = csrf
        var r = Http.call(url, method, base + (sent?.let { mapOf("X-CSRF-TOKEN" to it) } ?: emptyMap()), body, contentType)
        if (r.code == 403) {
            val tok = r.header("x-csrf-token")
            // The request is retried only when the server offers a token that differs from the one
            // just sent; a 403 with the same token or with no token is returned as it is, which
            // keeps this from looping.
            if (tok != null && tok != sent) {
                csrf = tok
                r = Http.call(url, method, base + mapOf("X-CSRF-TOKEN" to tok), body, contentType)
            }
        }
        // Checked after the possible retry, so a 401 on either attempt becomes a sign-in error;
        // any other non-OK code is left for the caller to inspect.
        if (r.code == 401) throw AuthRequiredException("Your Roblox sign-in has expired. Sign in again (account button, top right).")
        return r
    }

    private fun json(ctx: Context, url: String): JSONObject {
        // On 429/503 wait and retry up to four times: Retry-After (clamped to 1-8 s) when
        // given, otherwise an exponential back-off starting at 600 ms.
        var r = authed(ctx, url)
        var attempt = 0
        while ((r.code == 429 || r.code == 503) && attempt < 4) {
            // Example without Retry-After: attempts 0 to 3 wait 600, 1200, 2400 and 4800 ms.
            // Retry-After "30" waits 8000 ms and "0" waits 1000 ms. A header that isn't a whole
            // number of seconds falls back to the back-off.
            val wait = r.header("retry-after")?.toLongOrNull()?.let { it.coerceIn(1, 8) * 1000L }
                ?: (600L shl attempt)
            // An interrupt stops the retries, and the last throttled response then falls through
            // to the error below.
            try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
            attempt++
            r = authed(ctx, url)
        }
        // At most five requests are made in all; a response still throttled after the fourth retry
        // ends here as an HttpException.
        if (!r.ok) throw HttpException(r.code, Http.describe(r.code, r.body))
        // JSONObject throws when the body is not a JSON object, for example a bare array.
        return JSONObject(r.text)
    }

    /** First non-empty string among keys (the literal "null" counts as empty), so differently
     * cased field names are all accepted; "" when none is set. */
    private fun str(o: JSONObject, vararg keys: String): String {
        // optString gives "" for a missing key, so with keys "name", "Name" a body holding only
        // {"Name":"X"} yields "X".
        for (k in keys) o.optString(k).takeIf { it.isNotEmpty() && it != "null" }?.let { return it }
        return ""
    }
    /**
     * optLong gives 0 for a missing or non-numeric value, so 0 doubles as "absent"; with keys
     * "id", "Id" the body {"Id":5} yields 5.
     */
    private fun long(o: JSONObject, vararg keys: String): Long {
        for (k in keys) o.optLong(k).takeIf { it != 0L }?.let { return it }
        return 0L
    }

    /**
     * The universes the universe search endpoint lists for a creator, archived ones skipped.
     *
     * [creatorType] is "User", "Team" or "Group"; [owner] stands in when a result carries no
     * creator name. A non-zero [groupId] is set on every result, otherwise a result whose
     * creator is a group gets that group's id.
     *
     * Reads up to [pages] pages of 50, stopping at the first short page.
     */
    fun searchUniverses(ctx: Context, creatorType: String, targetId: Long, owner: String = "", groupId: Long = 0L, pages: Int = 10): List<Game> {
        // Keyed by universe id: a universe repeated across pages keeps its first position, and the
        // later entry replaces its value.
        val out = LinkedHashMap<Long, Game>()
        val pageSize = 50
        for (page in 0 until pages) {
            // PageIndex is zero-based and the search and searchKey parameters are left empty, so
            // every universe of the creator matches.
            val j = json(ctx, "https://apis.roblox.com/universes/v1/search?isTemplates=false&isArchived=false&creatorTargetId=$targetId&searchKey=&sortOrder=Desc&search=&creatorType=$creatorType&pageSize=$pageSize&sortParam=LastUpdated&surface=StudioStartPage&PageIndex=$page")
            // A body with neither array counts as an empty page, which ends the loop through the
            // short-page check.
            val arr = j.optJSONArray("data") ?: j.optJSONArray("Data") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = long(o, "id", "Id", "universeId")
                // Entries without a usable id or marked archived under either casing are dropped.
                if (id == 0L || o.optBoolean("isArchived") || o.optBoolean("IsArchived")) continue
                // Use the passed groupId when the search is scoped to one group, else read a
                // group creator off the result.
                var grpId = groupId
                // The creator type is compared ignoring case, so "group" and "Group" both match.
                if (grpId == 0L && str(o, "creatorType", "CreatorType").equals("Group", true)) {
                    grpId = long(o, "creatorTargetId", "CreatorTargetId")
                }
                out[id] = Game(
                    universeId = id,
                    name = str(o, "name", "Name"),
                    rootPlaceId = long(o, "rootPlaceId", "RootPlaceId"),
                    updated = str(o, "updated", "Updated"),
                    owner = str(o, "creatorName", "CreatorName").ifEmpty { owner },
                    groupId = grpId,
                )
            }
            // Example with pages = 10: at most 500 results; a final page of exactly 50 makes one
            // more request, which comes back short and ends the loop.
            if (arr.length() < pageSize) break
        }
        return out.values.toList()
    }

    /**
     * Universes shared with the user (Team Create), via the universe search.
     */
    fun sharedGames(ctx: Context, user: User): List<Game> =
        searchUniverses(ctx, "Team", user.id)

    /**
     * null for a missing, empty or "null" cursor; the paging loops use this with "?: break" to
     * stop after the last page.
     */
    private fun nextCursor(j: JSONObject): String? =
        j.optString("nextPageCursor").let { if (it.isEmpty() || it == "null") null else it }

    /**
     * getLong throws when the response has no id. On success the identity is stored in settings
     * and the account list gets an entry carrying the current cookie, so cachedUser can answer
     * later without a network call.
     */
    fun currentUser(ctx: Context): User {
        val j = json(ctx, "https://users.roblox.com/v1/users/authenticated")
        return User(j.getLong("id"), j.optString("name"), j.optString("displayName"))
                .also {
                    RobloxApi.setUser(ctx, it.id, it.name, it.displayName)
                    Accounts.upsert(ctx, Accounts.Account(it.id, it.name, it.displayName, RobloxApi.cookie(ctx)))
                }
    }

    /** The signed-in identity from saved settings, without a network call.
     *  Returns null when there's no saved session or user id */
    fun cachedUser(ctx: Context): User? =
        if (RobloxApi.cookie(ctx).isNotEmpty() && RobloxApi.userId(ctx) != 0L)
            /**
             * Built only from saved settings; names may be "" if they were never stored.
             */
            User(RobloxApi.userId(ctx), RobloxApi.userName(ctx), RobloxApi.displayName(ctx))
        else null

    /**
     * Used for the develop and games listings, whose fields have a single casing. getJSONObject
     * throws on a non-object element, and the callers' catch blocks treat that like a failed page.
     * owner and groupId come from the caller, not from the entry.
     */
    private fun parseUniverses(arr: JSONArray, owner: String, groupId: Long, out: LinkedHashMap<Long, Game>) {
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optLong("id").takeIf { it != 0L } ?: continue
            if (o.optBoolean("isArchived")) continue
            val root = o.optLong("rootPlaceId").takeIf { it != 0L }
                ?: o.optJSONObject("rootPlace")?.optLong("id") ?: 0L
            // The root place id is taken from rootPlaceId or else from a nested rootPlace.id;
            // updated falls back to updatedAt only when the updated key is absent.
            out[id] = Game(id, o.optString("name"), root, o.optString("updated", o.optString("updatedAt")), owner, groupId)
        }
    }

    /**  Games the user owns. Tries the universe search first, then the
     *  develop.roblox.com user universe list, then games.roblox.com; the
     *  first error is thrown only when none of them found anything */
    fun userGames(ctx: Context, user: User): List<Game> {
        // Sources are tried in turn and a later one runs only when every earlier one found
        // nothing, so results are never merged across sources.
        val out = LinkedHashMap<Long, Game>()

        // Holds the first non-sign-in failure, reported only when no source finds any game.
        var err: Exception? = null

        try {
            // Sign-in errors are rethrown at once, since the later sources would fail the same
            // way.
            for (g in searchUniverses(ctx, "User", user.id, user.name)) out[g.universeId] = g
        } catch (e: AuthRequiredException) {
            throw e
        } catch (e: Exception) {
            err = e
        }

        if (out.isEmpty()) {
            var cur: String? = null
            loop@ for (p in 0 until 10) {
                try {
                    // The cursor is URL-encoded because it is opaque text that may hold reserved
                    // characters.
                    val c = if (cur != null) "&cursor=" + enc(cur) else ""
                    val j = json(ctx, "https://develop.roblox.com/v1/user/universes?isArchived=false&limit=50&sortOrder=Desc$c")
                    val arr = j.optJSONArray("data") ?: JSONArray()
                    parseUniverses(arr, user.name, 0L, out)
                    // A missing cursor ends the paging; the label lets the catch block leave the
                    // loop.
                    cur = nextCursor(j) ?: break
                } catch (e: AuthRequiredException) {
                    throw e
                } catch (e: Exception) {
                    err = e; break@loop
                }
            }
        }
        if (out.isEmpty()) {
            try {
                val j = json(ctx, "https://games.roblox.com/v2/users/${user.id}/games?accessFilter=1&limit=50&sortOrder=Desc")
                parseUniverses(j.optJSONArray("data") ?: JSONArray(), user.name, 0L, out)
            } catch (e: AuthRequiredException) {
                throw e
            } catch (e: Exception) {
                // A failure here is recorded only when no earlier source failed, so the first
                // error is the one thrown.
                if (err == null) err = e
            }
        }

        // Only raise the error when the enumeration found nothing
        if (out.isEmpty() && err != null) throw err
        return out.values.toList()
    }

    /**  Groups the user is a member of, with their role and rank,
     *  highest rank first */
    fun groups(ctx: Context, user: User): List<Group> {
        // includeLocked=true asks for locked groups as well.
        val j = json(ctx, "https://groups.roblox.com/v1/users/${user.id}/groups/roles?includeLocked=true")
        val arr = j.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).mapNotNull {
            val o = arr.getJSONObject(it)
            // Entries without a group object are skipped; a missing role gives "" and rank 0.
            // sortedByDescending is stable, so groups of equal rank keep the response order.
            val g = o.optJSONObject("group") ?: return@mapNotNull null
            val r = o.optJSONObject("role")
            Group(g.optLong("id"), g.optString("name"), r?.optString("name") ?: "", r?.optInt("rank") ?: 0)
        }.sortedByDescending { it.rank }
    }

    /**
     * Groups listed by the Studio start page and by the can-manage endpoint, without
     * role or rank. Null when neither endpoint answered with a list.
     */
    fun studioGroups(ctx: Context): List<Group>? {
        // Both endpoints are always asked; since readGroups skips ids already present, the Studio
        // start page's name wins when both list a group.
        val out = LinkedHashMap<Long, Group>()
        var any = false
        if (readGroups(ctx,out, "https://apis.roblox.com/creator-home-api/v1/groups?surface=StudioStartPage")) { any = true }
        if (readGroups(ctx,out, "https://develop.roblox.com/v1/user/groups/canmanage")) { any = true }
        return if (any) out.values.toList() else null
    }
    /**
     * Returns true whenever a list was read, even an empty one; false when the body holds neither
     * array or the call failed for any reason but sign-in.
     */
    private fun readGroups(ctx: Context, out: LinkedHashMap<Long, Group>, url: String): Boolean {
        return try {
            val j = json(ctx, url)
            val arr = j.optJSONArray("data") ?: j.optJSONArray("groups") ?: return false
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = long(o, "id", "Id", "groupId")
                if (id == 0L || out.containsKey(id)) continue
                // role and rank aren't part of these responses
                out[id] = Group(id, str(o, "name", "Name"), "", 0)
            }
            true
        } catch (e: AuthRequiredException) { throw e } catch (_: Exception) { false }
    }

    /**
     * Returns the merged groups together with the set of Studio-listed ids that editableGroupGames
     * uses to decide whether to skip the permission check.
     */
    fun allGroups(ctx: Context, user: User): GroupList {
        // Membership-listed groups and the studio-listed set are fetched independently so that
        // a failure in one doesn't lose the other; fail only when both are unavailable.
        var rolesError: Exception? = null
        // A failed membership call falls back to an empty list, and its error is kept.
        val roles = try { groups(ctx, user) }
        catch (e: AuthRequiredException) { throw e }
        catch (e: Exception) { rolesError = e; emptyList() }
        val studio = studioGroups(ctx)
        // Example: membership fails but the Studio call returns an empty list; studio is non-null,
        // so an empty GroupList comes back instead of an error.
        if (rolesError != null && studio == null) throw rolesError
        val memberOf = roles.associateBy { it.id }
        val out = LinkedHashMap<Long, Group>()
        // Studio-listed groups come first, taking role and rank from the membership list where
        // known; the remaining memberships follow.
        studio?.forEach { s -> out[s.id] = memberOf[s.id]?.let { g -> Group(g.id, g.name.ifEmpty { s.name }, g.role, g.rank) } ?: s }
        // Memberships not already placed by the Studio lists follow, in rank order.
        roles.forEach { if (!out.containsKey(it.id)) out[it.id] = it }
        // studioListed holds every Studio-listed id, including groups absent from the membership
        // list.
        return GroupList(out.values.toList(), studio?.map { it.id }?.toSet() ?: emptySet())
    }

    /**  Edit-capable universes inside one group. The group-scoped universe
     *  search is used first; its results are returned as-is when [trusted],
     *  otherwise filtered by the per-universe permission check. When the search
     *  fails or finds nothing, the group's universe listing is filtered instead */
    fun editableGroupGames(ctx: Context, group: Group, trusted: Boolean): List<Game> {
        // Scoped to the group with up to 6 pages (300 universes); passing group.id as groupId
        // stamps it on every result, and the group name stands in as owner.
        val viaSearch = try { searchUniverses(ctx, "Group", group.id, group.name, group.id, pages = 6) } catch (e: AuthRequiredException) { throw e } catch (e: Exception) { null }
        if (viaSearch != null && viaSearch.isNotEmpty()) {
            // Studio-listed groups skip the permission call; any other group goes through
            // filterEditable.
            return if (trusted) viaSearch else filterEditable(ctx, viaSearch)
        }
        // The fallback listing is always filtered, even for a trusted group.
        return filterEditable(ctx, groupGames(ctx, group))
    }

    /**  The games inside a group, from develop.roblox.com's group universe list
     *  (up to 6 pages). When a page fails, games.roblox.com's group list is read
     *  once instead. No permission filtering is done here.
     */
    fun groupGames(ctx: Context, group: Group): List<Game> {
        // Paged by cursor, at most 6 pages of 50; results from pages already read stay in the map.
        val out = LinkedHashMap<Long, Game>()
        var cur: String? = null
        for (p in 0 until 6) {
            try {
                val c = if (cur != null) "&cursor=" + enc(cur) else ""
                val j = json(ctx, "https://develop.roblox.com/v1/groups/${group.id}/universes?isArchived=false&limit=50&sortOrder=Desc$c")
                parseUniverses(j.optJSONArray("data") ?: JSONArray(), group.name, group.id, out)
                cur = nextCursor(j) ?: break
            } catch (e: AuthRequiredException) {
                throw e
            } catch (e: Exception) {
                // develop.roblox.com refused or errored: fall back to the older group games endpoint once
                try {
                    // The fallback adds one page of up to 50 to whatever earlier develop pages
                    // found.
                    val j = json(ctx, "https://games.roblox.com/v2/groups/${group.id}/gamesV2?accessFilter=1&limit=50&sortOrder=Desc")
                    parseUniverses(j.optJSONArray("data") ?: JSONArray(), group.name, group.id, out)
                } catch (e2: AuthRequiredException) { throw e2 } catch (e2: Exception) {}
                // The loop ends after the fallback whether it succeeded or failed.
                break
            }
        }
        return out.values.toList()
    }

    /**
     * The subset of [universeIds] the signed-in user can manage or cloud-edit,
     * asked 50 at a time through the multiget permissions call.
     */
    fun editable(ctx: Context, universeIds: List<Long>): Set<Long> {
        // Set to true once any entry carries a permission field, whether or not that field grants
        // access.
        val out = HashSet<Long>()
        var understood = false
        // Duplicates are removed before chunking; example: 120 distinct ids give chunks of 50, 50
        // and 20, so three requests.
        for (chunk in universeIds.distinct().chunked(50)) {
            if (chunk.isEmpty()) continue
            val url = "https://develop.roblox.com/v1/universes/multiget/permissions?" +
                chunk.joinToString("&") { "ids=$it" }
            // A chunk whose body has no data array adds nothing and does not mark the response as
            // understood.
            val arr = json(ctx, url).optJSONArray("data") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.has("canManage") || o.has("canCloudEdit")) understood = true
                // Either permission is enough; the id added is the one the response reports, not
                // the one asked for.
                if (o.optBoolean("canManage") || o.optBoolean("canCloudEdit"))
                    out.add(o.optLong("universeId"))
            }
        }
        // Throw rather than return an empty set when no entry carried the permission
        // fields, so an unknown response shape isn't mistaken for "no access".
        if (!understood) {
            // Also thrown for an empty id list, since no request is made; filterEditable returns
            // early on an empty list for that reason.
            throw IOException("Unrecognized permissions response")
        }
        return out
    }

    /**  Every game the user can open: their own, the ones shared with them
     *  and, when [includeGroups], the editable ones in their groups. The
     *  sources run concurrently and each one that fails counts as empty,
     *  except that sign-in errors propagate. Deduplicated by universe id */
    fun games(ctx: Context, user: User, includeGroups: Boolean = true): List<Game> {
        // Four threads serve the group listing, the shared listing and the per-group tasks;
        // shutdown in finally lets running tasks finish but stops the pool from accepting more
        // work.
        val pool = Executors.newFixedThreadPool(4)
        try {
            // The group listing is submitted first so it can run while the calling thread lists
            // the user's own games.
            val groupsF = if (includeGroups) {
                pool.submit<GroupList> {
                    try { allGroups(ctx, user) } catch (e: AuthRequiredException) { throw e } catch (e: Exception) { GroupList(emptyList(), emptySet()) }
                }
            } else null
            // Any failure here, a sign-in error included, becomes an empty list.
            val sharedF = pool.submit<List<Game>> { try { sharedGames(ctx, user) } catch (e: Exception) { emptyList() } }
            // Runs on the calling thread; its exceptions, sign-in and otherwise, leave games
            // directly.
            val out = ArrayList<Game>(userGames(ctx, user))
            // get wraps task failures in ExecutionException; a sign-in error inside is unwrapped
            // and rethrown, and any other failure drops all groups.
            val gl: GroupList? = groupsF?.let { try { it.get() } catch (e: ExecutionException) { if (e.cause is AuthRequiredException) throw e.cause as AuthRequiredException else null } }
            val groups: List<Group> = gl?.groups ?: emptyList()
            // One task per group; results are appended in group order.
            val groupFutures = groups.map { g -> pool.submit<List<Game>> { try { editableGroupGames(ctx, g, gl!!.studioListed.contains(g.id)) } catch (e: Exception) { emptyList() } } }
            val shared: List<Game> = try { sharedF.get() } catch (_: Exception) { emptyList() }
            out.addAll(shared)
            for (f in groupFutures) { val gs: List<Game> = try { f.get() } catch (_: Exception) { emptyList() }; out.addAll(gs) }

            // distinctBy keeps the first occurrence, so the order own, shared, then groups decides
            // which copy of a repeated universe survives.
            return out.distinctBy { it.universeId }
        } finally {
            pool.shutdown()
        }
    }

    /**
     * Creates a new experience from the baseplate template (in the group
     * [groupId] when non-zero), names it [name], sets [description] when
     * given, and renames its start place to [name]. Returns the new
     * universe as a Game plus its start place as a Place.
     */
    fun createGame(ctx: Context, name: String, groupId: Long = 0, description: String = ""): Pair<Game, Place> {
        // The groupId query parameter is added only for a non-zero group; otherwise the experience
        // is created for the signed-in user.
        val url = "https://apis.roblox.com/universes/v1/universes/create" +
            if (groupId != 0L) "?groupId=$groupId" else ""
        // The new experience is copied from the place named by BASEPLATE_TEMPLATE_PLACE.
        val body = JSONObject().put("templatePlaceId", BASEPLATE_TEMPLATE_PLACE)
            .toString().toByteArray(Charsets.UTF_8)
        val r = authed(ctx, url, "POST", body, "application/json")
        // Any non-OK code fails the creation; the response is parsed only after this check.
        if (!r.ok) throw HttpException(r.code, "Couldn't create the experience: " + Http.describe(r.code, r.body))

        // The response's field names vary, so several keys are tried for each id.
        val j = try { JSONObject(r.text) } catch (e: Exception) { JSONObject() }
        // Returns the first non-zero long among the keys; an unparsable body turns into an empty
        // object, so every lookup yields 0.
        fun find(vararg keys: String): Long { for (k in keys) { j.optLong(k).takeIf { it != 0L }?.let { return it } }; return 0L }
        val universeId = find("universeId", "UniverseId", "id")
        // Without a universe id there is nothing to rename or return.
        if (universeId == 0L) throw IOException("Roblox didn't say which experience it created.")
        var rootPlaceId = find("rootPlaceId", "RootPlaceId", "placeId", "rootPlace")
        // The details call is made only when the creation response lacked a start place id, and
        // any failure of it counts as not found.
        if (rootPlaceId == 0L) {
            // The start place is missing from the response; read it from the universe's details.
            rootPlaceId = try { json(ctx, "https://develop.roblox.com/v1/universes/$universeId").optLong("rootPlaceId") } catch (e: Exception) { 0L }
        }
        // The experience exists on the server at this point, yet no Game is returned without a
        // start place.
        if (rootPlaceId == 0L) throw IOException("The experience was created but its start place wasn't found.")

        // Both renames are best effort: only sign-in errors propagate.
        try {
            // The description is sent only when non-empty, so an empty one leaves the template's
            // description in place.
            val cfg = JSONObject().put("name", name)
            if (description.isNotEmpty()) cfg.put("description", description)
            // The response is not checked, so a rejected rename still lets createGame return.
            authed(ctx, "https://develop.roblox.com/v2/universes/$universeId/configuration", "PATCH",
                cfg.toString().toByteArray(Charsets.UTF_8), "application/json")
        } catch (e: AuthRequiredException) { throw e } catch (e: Exception) {}
        try {
            // The start place takes the same name as the experience.
            authed(ctx, "https://develop.roblox.com/v2/places/$rootPlaceId", "PATCH",
                JSONObject().put("name", name).toString().toByteArray(Charsets.UTF_8), "application/json")
        } catch (e: AuthRequiredException) { throw e } catch (e: Exception) {}

        // owner is the literal "Group" for group games, otherwise the stored user name; updated is
        // left "" and the name is the requested one even if a rename failed.
        return Game(universeId, name, rootPlaceId, "", if (groupId != 0L) "Group" else RobloxApi.userName(ctx), groupId) to
            Place(rootPlaceId, name, universeId)
    }

    /** Avatar settings of a universe: avatar type (R6, R15 or player choice), collision type, and min/max body scales */
    class AvatarSettings(val type: Int, val collision: Int?, val min: Map<String, Float>, val max: Map<String, Float>)

    /**
     * Maps the configuration's avatar type text to the Int used in AvatarSettings.type;
     * setAvatarSettings reverses it.
     */
    private val avatarTypeNames = mapOf("MorphToR6" to 0, "MorphToR15" to 1, "PlayerChoice" to 2)

    /** Reads the experience's avatar settings, or null when its avatar type isn't a known one */
    fun avatarSettings(ctx: Context, universeId: Long): AvatarSettings? {
        /**
         * Cookie-authenticated, with json's retries when throttled.
         */
        val j = json(ctx, "https://develop.roblox.com/v1/universes/$universeId/configuration")
        /**
         * Any other or missing avatar type gives null for the whole result.
         */
        val type = avatarTypeNames[j.optString("universeAvatarType")] ?: return null
        /**
         * collision is null for a missing or unknown collision type, which setAvatarSettings later
         * leaves out.
         */
        val collision = when (j.optString("universeCollisionType")) {
            "OuterBox" -> 0; "InnerBox" -> 1; else -> null
        }
        return AvatarSettings(type, collision, scalesOf(j.optJSONObject("universeAvatarMinScales")), scalesOf(j.optJSONObject("universeAvatarMaxScales")))
    }

    /**
     * Reads only the five listed scales; a key that is absent is left out of the map instead of
     * being set to 0, and depth is never read.
     */
    private fun scalesOf(o: JSONObject?): Map<String, Float> {
        if (o == null) return emptyMap()
        val m = HashMap<String, Float>()
        for (k in listOf("height", "width", "head", "bodyType", "proportion")) if (o.has(k)) m[k] = o.optDouble(k).toFloat()
        return m
    }

    /** Applies avatar settings to the experience's configuration; depth scales follow width */
    fun setAvatarSettings(ctx: Context, universeId: Long, s: AvatarSettings) {
        // first throws NoSuchElementException when type is not 0, 1 or 2.
        val typeKey = avatarTypeNames.entries.first { it.value == s.type }.key
        val j = JSONObject().put("universeAvatarType", typeKey)
        // Only 1 maps to InnerBox; every other non-null value is sent as OuterBox.
        s.collision?.let { j.put("universeCollisionType", if (it == 1) "InnerBox" else "OuterBox") }
        // Empty scale maps are left out, so the request body carries no scales for that bound.
        if (s.min.isNotEmpty()) j.put("universeAvatarMinScales", scalesJson(s.min))
        if (s.max.isNotEmpty()) j.put("universeAvatarMaxScales", scalesJson(s.max))
        val r = authed(ctx, "https://develop.roblox.com/v2/universes/$universeId/configuration", "PATCH",
            j.toString().toByteArray(Charsets.UTF_8), "application/json")
        // Unlike the renames in createGame, a rejected update throws here.
        if (!r.ok) throw HttpException(r.code, Http.describe(r.code, r.body))
    }

    /**
     * Example: {width=1.0, height=1.2} is sent with depth 1.0 as well; without width no depth is
     * sent.
     */
    private fun scalesJson(m: Map<String, Float>): JSONObject {
        val o = JSONObject()
        for ((k, v) in m) o.put(k, v.toDouble())
        if (o.has("width")) o.put("depth", o.getDouble("width"))
        return o
    }

    /**  Keeps only the games the signed-in user can edit. When the
     *  permission check fails for any reason other than sign-in, the
     *  list is returned unfiltered */
    fun filterEditable(ctx: Context, list: List<Game>): List<Game> {
        // Returns before any request, because editable throws on an empty id list.
        if (list.isEmpty()) return list
        val ok = try {
            editable(ctx, list.map { it.universeId })
        } catch (e: AuthRequiredException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including editable's unrecognized-response IOException, leaves
            // the list unfiltered.
            return list
        }
        // Keeps the input order.
        return list.filter { it.universeId in ok }
    }

    /**  Every place of a game, the root place first. Falls back to the
     *  root place alone when the listing yields nothing */
    fun places(ctx: Context, game: Game): List<Place> {
        val out = ArrayList<Place>()
        var cur: String? = null
        // Up to 5 pages of 100, so at most 500 places.
        for (p in 0 until 5) {
            try {
                val c = if (cur != null) "&cursor=" + enc(cur) else ""
                val j = json(ctx, "https://develop.roblox.com/v1/universes/${game.universeId}/places?isUniverseCreation=false&limit=100&sortOrder=Asc$c")
                val arr = j.optJSONArray("data") ?: JSONArray()
                // getLong throws when an entry has no id; the catch below then stops paging but
                // keeps the places already read.
                for (i in 0 until arr.length()) out.add(arr.getJSONObject(i).let { Place(it.getLong("id"), it.optString("name"), game.universeId) })
                cur = nextCursor(j) ?: break
            } catch (e: AuthRequiredException) {
                throw e
            } catch (e: Exception) {
                break
            }
        }
        // When the listing yields nothing, the game's root place stands in, named after the game.
        if (out.isEmpty() && game.rootPlaceId != 0L) out.add(Place(game.rootPlaceId, game.name, game.universeId))
        // The sort is stable: the root place moves to the front and the others keep the listing
        // order, so [7, 3, 9] with root 3 becomes [3, 7, 9].
        return out.sortedBy { if (it.id == game.rootPlaceId) 0 else 1 }
    }

    /**  The universe a place belongs to, or 0 when the lookup fails */
    fun universeOf(placeId: Long): Long = try {
        // Uses Http.json directly, without the session cookie, CSRF handling or retries; any
        // failure gives 0.
        Http.json("https://apis.roblox.com/universes/v1/places/$placeId/universe").optLong("universeId")
    } catch (e: Exception) { 0L }

    fun versions(ctx: Context, placeId: Long): List<Version> {
        // Keyed by version number so a version listed in both kinds appears once.
        val byNum = LinkedHashMap<Int, Version>()
        // Saved and published versions are read independently and merged by number; the error
        // is thrown only when neither list produced a version.
        var err: Exception? = null
        // Saved versions are read first, so a version in both lists keeps the created time from
        // its saved entry.
        try { readVersions(ctx, placeId, byNum, "saved-versions", published = false) }
        catch (e: AuthRequiredException) { throw e } catch (e: Exception) { err = e }
        // An error from the published list is kept only when nothing has been read so far, and
        // never replaces an earlier error.
        try { readVersions(ctx, placeId, byNum, "published-versions", published = true) }
        catch (e: AuthRequiredException) { throw e } catch (e: Exception) { if (byNum.isEmpty()) err = err ?: e }
        if (byNum.isEmpty() && err != null) throw err
        // Newest version first, whichever list it came from.
        return byNum.values.sortedByDescending { it.number }
    }

    /**
     * Reads up to 6 pages of 100 of one kind; no error is caught here, so a failing page stops the
     * read but leaves earlier entries in byNum.
     */
    private fun readVersions(ctx: Context, placeId: Long, byNum: LinkedHashMap<Int, Version>, kind: String, published: Boolean) {
        var cur: String? = null
        for (p in 0 until 6) {
            val c = if (cur != null) "&cursor=" + enc(cur) else ""
            val j = json(ctx, "https://develop.roblox.com/v1/assets/$placeId/$kind?limit=100&sortOrder=Desc$c")
            val arr = j.optJSONArray("data") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Falls back to versionNumber; when both are missing, n is 0 and the entry is
                // skipped.
                val n = o.optInt("assetVersionNumber", o.optInt("versionNumber"))
                if (n <= 0) continue
                // An existing entry keeps its created time; only the published flag below can
                // change it.
                val v = byNum.getOrPut(n) { Version(n, o.optString("created"), published) }
                if (published) v.published = true
            }
            cur = nextCursor(j) ?: break
        }
    }

    /** Raw bytes of one saved version; version null fetches the current one */
    fun downloadPlace(ctx: Context, placeId: Long, version: Int? = null): ByteArray =
        RobloxApi.downloadAsset(ctx, placeId, version)

    /**  Saves bytes as a new version of the place. Returns a short text for
     *  the ui (e.g. "version 47"). Tries the API key first, then the
     *  signed-in upload. When [universeId0] is 0 the universe is looked up
     *  from the place */
    fun publish(ctx: Context, universeId0: Long, placeId: Long, bytes: ByteArray, publish: Boolean): String {
        // A non-zero universeId0 is used as given; otherwise universeOf looks it up, and 0 from
        // that lookup fails the publish.
        val universeId = universeId0.takeIf { it != 0L } ?: universeOf(placeId)
            .takeIf { it != 0L }
            ?: throw IOException("Couldn't find which experience place $placeId belongs to.")
        // versionType decides between a published version and a saved one.
        val url = "https://apis.roblox.com/universes/v1/$universeId/places/$placeId/versions?versionType=${if (publish) "Published" else "Saved"}"
        val errors = ArrayList<String>()
        // The API key path comes first and sends no cookie or CSRF token.
        val key = RobloxApi.apiKey(ctx)
        if (key.isNotEmpty()) {
            val r = Http.call(url, "POST", mapOf("x-api-key" to key), bytes, "application/octet-stream")
            if (r.ok) return publishVersion(r)
            // On 401 or 403 a hint about the key's write permission is added to the error text.
            errors.add("API key: " + Http.describe(r.code, r.body) + when (r.code) {
                401, 403 -> " — the key needs the universe-places write permission for this experience."
                else -> ""
            })
        }
        // The signed-in attempt runs only when a cookie is stored; a sign-in error is recorded as
        // text rather than thrown, so the summary below still carries every attempt.
        if (RobloxApi.cookie(ctx).isNotEmpty()) try {
            val r = authed(ctx, url, "POST", bytes, "application/octet-stream")
            if (r.ok) return publishVersion(r)
            errors.add("Signed-in upload: " + Http.describe(r.code, r.body))
        } catch (e: AuthRequiredException) { errors.add("Signed-in upload: " + e.message) }
        // Without an API key the publish always fails here, even when the signed-in attempt was
        // made, and the earlier errors are appended as details.
        if (key.isEmpty()) throw PublishException(
            "Roblox no longer accepts place uploads with only a sign-in (its old upload endpoint was turned off). Add an Open Cloud API key once and publishing and saving will work." +
                (if (errors.isNotEmpty()) "\n\nDetails: " + errors.joinToString("; ") else ""), true)
        val msg = errors.joinToString("\n")
        // The boolean is true when the API key attempt's text contains 401 or 403.
        throw PublishException(msg, errors.any { it.startsWith("API key") && (it.contains("401") || it.contains("403")) })
    }

    /**
     * Example: a body of {"versionNumber":47} gives "version 47"; a missing, zero or unparsable
     * number gives "done".
     */
    private fun publishVersion(r: Http.Response): String {
        val v = try { JSONObject(r.text).optInt("versionNumber") } catch (e: Exception) { 0 }
        return if (v > 0) "version $v" else "done"
    }

    /** universeId -> square thumbnail URL, for experience lists */
    fun gameIcons(universeIds: List<Long>): Map<Long, String> {
        if (universeIds.isEmpty()) return emptyMap()
        val out = HashMap<Long, String>()
        // Requested 50 ids at a time; a failing chunk is skipped and the others still fill the
        // map.
        for (chunk in universeIds.chunked(50)) {
            try {
                // Sent without a cookie; returnPolicy=PlaceHolder is part of the request as
                // written.
                val arr = Http.json("https://thumbnails.roblox.com/v1/games/icons?universeIds=${chunk.joinToString(",")}&returnPolicy=PlaceHolder&size=150x150&format=Png&isCircular=false")
                    .optJSONArray("data") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Keyed by the targetId the response reports; entries without an image URL are
                    // left out.
                    val u = o.optString("imageUrl"); if (u.isNotEmpty()) out[o.optLong("targetId")] = u
                }
            } catch (_: Exception) {}
        }
        return out
    }

    /** groupId -> square thumbnail URL, for group rows */
    fun groupIcons(groupIds: List<Long>): Map<Long, String> {
        // All ids go in one request; a failure leaves whatever entries were already read, or an
        // empty map.
        if (groupIds.isEmpty()) return emptyMap()
        val out = HashMap<Long, String>()
        try {
            val arr = Http.json("https://thumbnails.roblox.com/v1/groups/icons?groupIds=${groupIds.joinToString(",")}&size=150x150&format=Png&isCircular=false")
                .optJSONArray("data") ?: return out
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val u = o.optString("imageUrl"); if (u.isNotEmpty()) out[o.optLong("targetId")] = u
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * The first entry's image URL, or null when there is none, it is empty or the call fails.
     */
    fun headshot(userId: Long): String? = try {
        Http.json("https://thumbnails.roblox.com/v1/users/avatar-headshot?userIds=$userId&size=150x150&format=Png&isCircular=true")
            .optJSONArray("data")?.optJSONObject(0)?.optString("imageUrl")?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) { null }

    /**
     * Looks up a user by exact name without a cookie; a non-OK response throws, while an empty
     * result gives null.
     */
    fun userByName(name: String): User? {
        // The name is trimmed before lookup and banned users are excluded.
        val body = JSONObject().put("usernames", JSONArray().put(name.trim()))
            .put("excludeBannedUsers", true).toString().toByteArray(Charsets.UTF_8)
        val r = Http.call("https://users.roblox.com/v1/usernames/users", "POST", emptyMap(), body, "application/json")
        if (!r.ok) throw HttpException(r.code, Http.describe(r.code, r.body))
        val arr = JSONObject(r.text).optJSONArray("data") ?: return null
        // Missing fields give id 0 and "" for the names.
        return arr.optJSONObject(0)?.let { User(it.optLong("id"), it.optString("name"), it.optString("displayName")) }
    }

    /**
     * The server logout is best effort and swallows every failure, a missing cookie included; the
     * cached token is cleared either way.
     */
    fun logout(ctx: Context) {
        try { authed(ctx, "https://auth.roblox.com/v2/logout", "POST") } catch (_: Exception) {}
        csrf = null
    }

    /**
     * The template place id that createGame sends as templatePlaceId.
     */
    const val BASEPLATE_TEMPLATE_PLACE = 95206881L

}
