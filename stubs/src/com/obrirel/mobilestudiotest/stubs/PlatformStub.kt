/*
 * A stand-in for the platform's web API, for tests and the start command: a small HTTP server on 127.0.0.1 (a port
 * it picks) that answers the app's web calls from the Catalogue. With Settings.webBase set to baseUrl, net/Http sends
 * each request for a platform host here with that host as the first path segment (https://apis.roblox.com/x?q →
 * <base>/apis.roblox.com/x?q), so the routes below are keyed by host and path. Answers are computed from the catalogue
 * and the request, in the shapes the app's callers read (net/RobloxApi, net/RobloxCloud, engine/Avatar,
 * lua/RobloxServices): store and audio search, details, thumbnails (images it serves itself), asset delivery, inventory,
 * avatars, games, groups, places, versions, publish, create game, users and sign-out. Calls the platform keeps for
 * signed-in users answer 401 without a session cookie it knows, and writes with a cookie want its CSRF token (a 403
 * hands it out). Uploads and Open Cloud downloads take a user's API key instead.
 */
package com.obrirel.mobilestudiotest.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlatformStub {
    val catalogue = Catalogue.load()
    private lateinit var server: HttpServer

    /** Starts listening on 127.0.0.1 on a free port. */
    fun start(): PlatformStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "platform-stub").apply { isDaemon = true } }
        server.createContext("/") { serve(it) }
        server.start()
        return this
    }

    /** The address to put in Settings.webBase, e.g. http://127.0.0.1:40123. */
    val baseUrl: String get() = "http://127.0.0.1:" + server.address.port

    fun stop() {
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }

    // ---- requests and replies ----

    private class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        /** The platform host, the first path segment. */
        val host: String
        /** The path on that host. */
        val path: String
        val params: Map<String, List<String>>
        private val headers = ex.requestHeaders
        val body: ByteArray = ex.requestBody.readBytes()

        init {
            val p = ex.requestURI.path.removePrefix("/")
            host = p.substringBefore('/')
            path = "/" + p.substringAfter('/', "")
            params = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.groupBy(
                { URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })
        }

        fun q(name: String): String? = params[name]?.firstOrNull()
        fun int(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default
        /** Ids given as one comma list (assetIds=1,2) or repeated (ids=1&ids=2). */
        fun ids(name: String): List<Long> = params[name].orEmpty().flatMap { it.split(',') }.mapNotNull { it.trim().toLongOrNull() }
        fun header(name: String): String? = headers.getFirst(name)
        @Suppress("UNCHECKED_CAST")
        fun json(): Map<String, Any?> =
            (try { StubJson.parse(String(body, Charsets.UTF_8)) } catch (_: Exception) { null }) as? Map<String, Any?>
                ?: refuse(400, "The request body is not a JSON object")
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    /** Thrown by a handler to answer with [reply] instead. */
    private class Refused(val reply: Reply) : Exception(null, null, false, false)

    private class Route(val method: String, val host: String, val path: Regex, val handle: (Req, List<String>) -> Reply)

    private val routes = ArrayList<Route>()

    /** Adds a route; [path] is a regex over the whole path and its groups reach [handle]. */
    private fun on(method: String, host: String, path: String, handle: (Req, List<String>) -> Reply) {
        routes += Route(method, host, Regex(path), handle)
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val r = Req(ex)
            val hits = routes.filter { it.host == r.host }.mapNotNull { rt -> rt.path.matchEntire(r.path)?.let { rt to it } }
            val hit = hits.firstOrNull { it.first.method == r.method }
            when {
                hit != null -> synchronized(catalogue) { hit.first.handle(r, hit.second.groupValues.drop(1)) }
                hits.isNotEmpty() -> problem(405, "Method not allowed")
                else -> problem(404, "NotFound")
            }
        } catch (e: Refused) {
            e.reply
        } catch (e: Exception) {
            problem(500, e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun json(v: Any?) = Reply(200, StubJson.write(v).toByteArray(Charsets.UTF_8), JSON)
    private fun bytes(b: ByteArray, type: String = "application/octet-stream") = Reply(200, b, type)

    // ---- sign-in ----

    /**
     * The user whose session cookie [r] carries, else a 401. A write (any method but GET) also needs that user's CSRF
     * token; without it the answer is a 403 carrying the token in x-csrf-token, which the app retries with.
     */
    private fun session(r: Req): Catalogue.User {
        val cookie = r.header("Cookie")?.let { Regex("""\.ROBLOSECURITY=([^;\s]+)""").find(it)?.groupValues?.get(1) }
        val u = cookie?.let { catalogue.userByCookie(it) } ?: refuse(401, "Authorization has been denied for this request.")
        val token = "stub-csrf-${u.id}"
        if (r.method != "GET" && r.header("x-csrf-token") != token)
            throw Refused(problem(403, "Token Validation Failed", mapOf("x-csrf-token" to token)))
        return u
    }

    /** The owner of the API key [r] carries, else a 401. */
    private fun keyHolder(r: Req): Catalogue.User =
        r.header("x-api-key")?.let { catalogue.userByKey(it) } ?: refuse(401, "Invalid API Key")

    private fun managed(u: Catalogue.User, universeId: Long): Catalogue.Game {
        val g = catalogue.game(universeId) ?: refuse(404, "The universe does not exist.")
        if (!catalogue.canManage(u, g)) refuse(403, "You are not authorized to manage this universe.")
        return g
    }

    // ---- what the answers are made of ----

    private fun <T> page(all: List<T>, size: Int, cursor: String?): Pair<List<T>, String?> {
        // Unlike Roblox, whose page cursors are opaque tokens, this stub uses the next item's
        // index as decimal text (for example "30"). A cursor that does not parse starts again at
        // 0, and an index past the end is clamped to the list's size.
        val from = cursor?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
        val to = minOf(all.size, from + size.coerceAtLeast(1))
        return all.subList(from, to) to (if (to < all.size) to.toString() else null)
    }

    /** Store assets of [types] whose name, description or keywords hold every word of [query]. */
    private fun find(types: Set<Int>, query: String?): List<Catalogue.Asset> {
        // Unlike the store's real search, which ranks its results, this stub keeps an asset only
        // if every whitespace-separated word of the query, lowercased, appears as a substring of
        // its name, description or keywords. Results come back unranked, in catalogue order. An
        // empty or null query matches every asset of the given types.
        val words = query.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return catalogue.assets.values.filter { a ->
            a.type in types && words.all { "${a.name} ${a.description} ${a.keywords}".lowercase().contains(it) }
        }
    }

    private fun creator(id: Long) = mapOf("id" to id, "name" to (catalogue.user(id)?.name ?: ""), "type" to 1, "isVerifiedCreator" to false)

    /** How many instances of [classes] the asset's model file holds. */
    private fun count(a: Catalogue.Asset, vararg classes: String): Int =
        if (a.type != 10 && a.type != 38) 0
        else Regex("class=\"(${classes.joinToString("|")})\"").findAll(String(a.bytes, Charsets.UTF_8)).count()

    /** One store entry as the toolbox search and details calls give it. */
    private fun entry(a: Catalogue.Asset): Map<String, Any?> {
        val scripts = count(a, "Script", "LocalScript", "ModuleScript")
        // Some values are fixed for every asset here but are real data on the platform: isEndorsed
        // is false, the animation count is 0, updatedUtc equals createdUtc, and the other counts
        // come from a regex over the model's XML.
        val asset = linkedMapOf<String, Any?>(
            "id" to a.id, "name" to a.name, "description" to a.description, "assetTypeId" to a.type,
            "createdUtc" to a.created, "updatedUtc" to a.created, "isEndorsed" to false, "hasScripts" to (scripts > 0),
            "categoryPath" to (typeNames[a.type] ?: ""),
            "modelTechnicalDetails" to mapOf("instanceCounts" to mapOf(
                "script" to scripts, "meshPart" to count(a, "MeshPart"), "animation" to 0, "audio" to count(a, "Sound"))),
            "previewAssets" to mapOf("imagePreviewAssets" to a.previews),
        )
        a.audio?.let { asset["audioDetails"] = it }
        return mapOf(
            "asset" to asset,
            "creator" to creator(a.creator),
            "voting" to mapOf("upVotes" to a.upVotes, "downVotes" to a.downVotes, "showVotes" to true),
            "creatorStoreProduct" to mapOf("isFree" to (a.priceCents == 0L), "purchasePrice" to mapOf(
                "currencyCode" to "USD", "quantity" to mapOf("significand" to a.priceCents, "exponent" to -2))),
        )
    }

    /** Thumbnail entries for [ids]; the image URLs are platform addresses that lead back here. */
    private fun thumbs(r: Req, idParam: String, kind: String, known: (Long) -> Boolean): Reply {
        val size = r.q("size") ?: "150x150"
        return json(mapOf("data" to r.ids(idParam).map { id ->
            if (known(id)) mapOf("targetId" to id, "state" to "Completed", "imageUrl" to "https://tr.rbxcdn.com/stub/$kind/$id/$size/Png", "version" to "TN1")
            else mapOf("targetId" to id, "state" to "Error", "imageUrl" to "", "version" to "")
        }))
    }

    /**
     * The bytes of asset or place [id] at [version] (null: the latest) and that version's number, as [u] may have them:
     * 404 for an unknown id or version, 403 for a paid asset [u] does not own or a place of a game [u] cannot manage.
     */
    private fun deliver(u: Catalogue.User, id: Long, version: Int?): Pair<ByteArray, Int> {
        catalogue.place(id)?.let { (g, p) ->
            if (!catalogue.canManage(u, g)) refuse(403, "You do not have permission to access this asset.")
            val v = (if (version == null) p.versions.lastOrNull() else p.versions.firstOrNull { it.number == version })
                ?: refuse(404, "Version not found")
            return v.bytes to v.number
        }
        val a = catalogue.assets[id] ?: refuse(404, "Asset not found")
        if (a.priceCents > 0 && a.creator != u.id && id !in u.inventory) refuse(403, "You do not own this asset.")
        if (version != null && version != 1) refuse(404, "Version not found")
        return a.bytes to 1
    }

    /** Where the delivery calls send the app for the bytes: a CDN address that leads back here. */
    private fun location(id: Long, version: Int) = "https://c0.rbxcdn.com/stub/$id/$version"

    /**
     * Every universe is reported here as not archived, active and Private, whatever its state.
     * Roblox reports each universe's own settings.
     */
    private fun universe(g: Catalogue.Game) = mapOf(
        "id" to g.id, "name" to g.name, "description" to g.description, "isArchived" to false,
        "rootPlaceId" to g.places.first().id, "isActive" to true, "privacyType" to "Private",
        "creatorType" to (if (g.groupId != 0L) "Group" else "User"),
        "creatorTargetId" to (if (g.groupId != 0L) g.groupId else g.userId),
        "creatorName" to (if (g.groupId != 0L) catalogue.group(g.groupId)?.name else catalogue.user(g.userId)?.name),
        "created" to g.created, "updated" to g.updated,
    )

    /** A game as the games.roblox.com lists give it. */
    private fun gameEntry(g: Catalogue.Game) = mapOf(
        "id" to g.id, "name" to g.name, "description" to g.description,
        "creator" to mapOf("id" to (if (g.groupId != 0L) g.groupId else g.userId), "type" to (if (g.groupId != 0L) "Group" else "User")),
        "rootPlace" to mapOf("id" to g.places.first().id, "type" to "Place"),
        "created" to g.created, "updated" to g.updated, "placeVisits" to 0,
    )

    private fun ownGames(userId: Long) = catalogue.games.filter { it.groupId == 0L && it.userId == userId }
    private fun groupGames(groupId: Long) = catalogue.games.filter { it.groupId == groupId }
    private fun managedGroups(u: Catalogue.User) = catalogue.groups.filter { catalogue.rank(u, it.id) >= 100 }

    private fun configuration(g: Catalogue.Game) = linkedMapOf<String, Any?>("id" to g.id, "name" to g.name, "description" to g.description) + g.config

    private fun avatarScales() = mapOf("height" to 1.0, "width" to 1.0, "head" to 1.0, "depth" to 1.0, "proportion" to 0.0, "bodyType" to 0.0)

    init {
        // ---- Creator Store (toolbox) ----
        on("GET", API, "/toolbox-service/v2/assets:search") { r, _ ->
            val types = v2Types[r.q("searchCategoryType")] ?: refuse(400, "Unknown searchCategoryType")
            var hits = find(types, r.q("query"))
            r.q("minPriceCents")?.toLongOrNull()?.let { min -> hits = hits.filter { it.priceCents >= min } }
            r.q("maxPriceCents")?.toLongOrNull()?.let { max -> hits = hits.filter { it.priceCents <= max } }
            // The audio filters; an asset without audio details passes none of them.
            fun seconds(a: Catalogue.Asset) = (a.audio?.get("durationSeconds") as? Number)?.toInt() ?: 0
            r.q("audioTypes")?.split(',')?.let { t -> hits = hits.filter { (it.audio?.get("audioType") as? String) in t } }
            r.q("audioMinDurationSeconds")?.toIntOrNull()?.let { min -> hits = hits.filter { it.audio != null && seconds(it) >= min } }
            r.q("audioMaxDurationSeconds")?.toIntOrNull()?.let { max -> hits = hits.filter { it.audio != null && seconds(it) <= max } }
            r.q("audioArtist")?.let { who -> hits = hits.filter { (it.audio?.get("artist") as? String).orEmpty().contains(who, true) } }
            val (items, next) = page(hits, r.int("maxPageSize", 30), r.q("pageToken"))
            json(mapOf("totalResults" to hits.size, "creatorStoreAssets" to items.map(::entry), "nextPageToken" to next))
        }
        on("GET", API, "/toolbox-service/v1/marketplace/(\\d+)") { r, g ->
            val types = v1Types[g[0].toInt()] ?: refuse(400, "Unknown category")
            val hits = find(types, r.q("keyword"))
            val (items, next) = page(hits, r.int("num", 30), r.q("cursor"))
            json(mapOf("totalResults" to hits.size, "data" to items.map { mapOf("id" to it.id, "itemType" to "Asset") }, "nextPageCursor" to next))
        }
        on("GET", API, "/toolbox-service/v2/assets/(\\d+)") { _, g ->
            json(entry(catalogue.assets[g[0].toLong()] ?: refuse(404, "Asset not found")))
        }
        on("GET", API, "/toolbox-service/v1/items/details") { r, _ ->
            json(mapOf("data" to r.ids("assetIds").mapNotNull { catalogue.assets[it] }.map(::entry)))
        }

        // ---- thumbnails and the images they point at ----
        on("GET", "thumbnails.roblox.com", "/v1/assets") { r, _ -> thumbs(r, "assetIds", "asset") { it in catalogue.assets } }
        on("GET", "thumbnails.roblox.com", "/v1/games/icons") { r, _ -> thumbs(r, "universeIds", "game") { catalogue.game(it) != null } }
        on("GET", "thumbnails.roblox.com", "/v1/groups/icons") { r, _ -> thumbs(r, "groupIds", "group") { catalogue.group(it) != null } }
        on("GET", "thumbnails.roblox.com", "/v1/users/avatar-headshot") { r, _ -> thumbs(r, "userIds", "user") { catalogue.user(it) != null } }
        // Roblox renders a separate image for each asset, game, group and headshot, at the
        // requested size. This stub answers every such URL, whatever its kind, id or size, with
        // the one catalogue thumbnail.
        on("GET", "tr.rbxcdn.com", "/stub/.*") { _, _ -> bytes(catalogue.thumbnail, "image/png") }

        // ---- asset delivery: Open Cloud with an API key, assetdelivery with the session cookie ----
        on("GET", API, "/asset-delivery-api/v1/assetId/(\\d+)(?:/version/(\\d+))?") { r, g ->
            val id = g[0].toLong()
            val (_, v) = deliver(keyHolder(r), id, g[1].toIntOrNull())
            json(mapOf("location" to location(id, v)))
        }
        on("GET", "assetdelivery.roblox.com", "/v2/assetId/(\\d+)(?:/version/(\\d+))?") { r, g ->
            val id = g[0].toLong()
            val (_, v) = deliver(session(r), id, g[1].toIntOrNull())
            json(mapOf("locations" to listOf(mapOf("assetFormat" to "source", "location" to location(id, v))), "errors" to null))
        }
        on("GET", "assetdelivery.roblox.com", "/v1/asset/?") { r, _ ->
            val u = session(r)
            val id = r.q("id")?.toLongOrNull() ?: refuse(400, "Invalid asset id")
            bytes(deliver(u, id, r.q("version")?.toIntOrNull()).first)
        }
        on("GET", "c0.rbxcdn.com", "/stub/(\\d+)/(\\d+)") { _, g ->
            val id = g[0].toLong(); val v = g[1].toInt()
            val b = catalogue.place(id)?.second?.versions?.firstOrNull { it.number == v }?.bytes
                ?: catalogue.assets[id]?.takeIf { v == 1 }?.bytes ?: refuse(404, "NotFound")
            bytes(b)
        }

        // ---- inventory, users, sign-out, avatars, product info ----
        on("GET", "inventory.roblox.com", "/v2/users/(\\d+)/inventory/(\\d+)") { r, g ->
            session(r)
            val owner = catalogue.user(g[0].toLong()) ?: refuse(404, "The user does not exist.")
            val type = g[1].toInt()
            val items = owner.inventory.mapNotNull { catalogue.assets[it] }.filter { it.type == type }.sortedBy { it.created }
                .let { if (r.q("sortOrder") == "Desc") it.reversed() else it }
            val (p, next) = page(items, r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map { mapOf("assetId" to it.id, "assetName" to it.name, "assetType" to type, "created" to it.created) },
                "nextPageCursor" to next, "previousPageCursor" to null))
        }
        on("GET", "users.roblox.com", "/v1/users/authenticated") { r, _ ->
            val u = session(r)
            json(mapOf("id" to u.id, "name" to u.name, "displayName" to u.displayName))
        }
        on("POST", "users.roblox.com", "/v1/usernames/users") { r, _ ->
            val names = (r.json()["usernames"] as? List<*>).orEmpty().map { it.toString() }
            json(mapOf("data" to names.mapNotNull { n ->
                catalogue.userByName(n)?.let { mapOf("requestedUsername" to n, "hasVerifiedBadge" to false, "id" to it.id, "name" to it.name, "displayName" to it.displayName) }
            }))
        }
        on("POST", "auth.roblox.com", "/v2/logout") { r, _ ->
            catalogue.signOut(session(r).cookie)
            json(emptyMap<String, Any?>())
        }
        on("GET", "avatar.roblox.com", "/v2/avatar/users/(\\d+)/avatar") { _, g ->
            val u = catalogue.user(g[0].toLong()) ?: refuse(400, "The user id is invalid.")
            // Scales are always the defaults, and assets and emotes are always empty here. Roblox
            // returns the scales, worn assets and emotes the user has chosen.
            json(mapOf("scales" to avatarScales(), "playerAvatarType" to u.avatarType,
                "bodyColor3s" to u.colors.mapKeys { it.key + "Color3" }, "assets" to emptyList<Any>(), "emotes" to emptyList<Any>()))
        }
        on("GET", "avatar.roblox.com", "/v1/users/(\\d+)/avatar") { _, g ->
            val u = catalogue.user(g[0].toLong()) ?: refuse(400, "The user id is invalid.")
            json(mapOf("scales" to avatarScales(), "playerAvatarType" to u.avatarType,
                "bodyColors" to u.colorIds.mapKeys { it.key + "ColorId" }, "assets" to emptyList<Any>(), "emotes" to emptyList<Any>()))
        }
        on("GET", "economy.roblox.com", "/v2/assets/(\\d+)/details") { _, g ->
            val a = catalogue.assets[g[0].toLong()] ?: refuse(400, "Asset is invalid or does not exist")
            // For every asset, IconImageAssetId is 0, PriceInRobux is null, and IsForSale and
            // IsPublicDomain depend only on whether priceCents is above 0. Roblox fills these
            // fields from the asset's real listing.
            json(mapOf("TargetId" to a.id, "ProductType" to "User Product", "AssetId" to a.id, "ProductId" to a.id,
                "Name" to a.name, "Description" to a.description, "AssetTypeId" to a.type,
                "Creator" to mapOf("Id" to a.creator, "Name" to (catalogue.user(a.creator)?.name ?: ""), "CreatorType" to "User", "CreatorTargetId" to a.creator),
                "IconImageAssetId" to 0, "Created" to a.created, "Updated" to a.created,
                "PriceInRobux" to null, "IsForSale" to (a.priceCents > 0), "IsPublicDomain" to (a.priceCents == 0L),
                "IsLimited" to false, "IsLimitedUnique" to false, "MinimumMembershipLevel" to 0))
        }

        // ---- games and groups ----
        on("GET", API, "/universes/v1/search") { r, _ ->
            session(r)
            val target = r.q("creatorTargetId")?.toLongOrNull() ?: 0L
            val all = when (r.q("creatorType")) {
                "User" -> ownGames(target)
                "Group" -> groupGames(target)
                // "Team": games others share with the user; the catalogue shares none.
                else -> emptyList()
            }
            val size = r.int("pageSize", 50).coerceAtLeast(1)
            json(mapOf("data" to all.drop(r.int("PageIndex", 0) * size).take(size).map(::universe)))
        }
        on("GET", "develop.roblox.com", "/v1/user/universes") { r, _ ->
            val (p, next) = page(ownGames(session(r).id), r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map(::universe), "nextPageCursor" to next))
        }
        on("GET", "games.roblox.com", "/v2/users/(\\d+)/games") { r, g ->
            val (p, next) = page(ownGames(g[0].toLong()), r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map(::gameEntry), "nextPageCursor" to next))
        }
        on("GET", "groups.roblox.com", "/v1/users/(\\d+)/groups/roles") { _, g ->
            val uid = g[0].toLong()
            json(mapOf("data" to catalogue.groups.mapNotNull { grp ->
                grp.roles.firstOrNull { it.user == uid }?.let { role ->
                    mapOf("group" to mapOf("id" to grp.id, "name" to grp.name, "memberCount" to grp.roles.size),
                        "role" to mapOf("name" to role.name, "rank" to role.rank))
                }
            }))
        }
        on("GET", API, "/creator-home-api/v1/groups") { r, _ ->
            json(mapOf("groups" to managedGroups(session(r)).map { mapOf("id" to it.id, "name" to it.name) }))
        }
        on("GET", "develop.roblox.com", "/v1/user/groups/canmanage") { r, _ ->
            json(mapOf("data" to managedGroups(session(r)).map { mapOf("id" to it.id, "name" to it.name) }))
        }
        on("GET", "develop.roblox.com", "/v1/groups/(\\d+)/universes") { r, g ->
            session(r)
            val (p, next) = page(groupGames(g[0].toLong()), r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map(::universe), "nextPageCursor" to next))
        }
        on("GET", "games.roblox.com", "/v2/groups/(\\d+)/gamesV2") { r, g ->
            val (p, next) = page(groupGames(g[0].toLong()), r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map(::gameEntry), "nextPageCursor" to next))
        }
        on("GET", "develop.roblox.com", "/v1/universes/multiget/permissions") { r, _ ->
            val u = session(r)
            json(mapOf("data" to r.ids("ids").mapNotNull { catalogue.game(it) }.map {
                val ok = catalogue.canManage(u, it)
                mapOf("universeId" to it.id, "canManage" to ok, "canCloudEdit" to ok)
            }))
        }
        on("GET", "develop.roblox.com", "/v1/universes/(\\d+)") { r, g ->
            session(r)
            json(universe(catalogue.game(g[0].toLong()) ?: refuse(404, "The universe does not exist.")))
        }
        on("GET", "develop.roblox.com", "/v1/universes/(\\d+)/configuration") { r, g ->
            json(configuration(managed(session(r), g[0].toLong())))
        }
        on("PATCH", "develop.roblox.com", "/v2/universes/(\\d+)/configuration") { r, g ->
            val game = managed(session(r), g[0].toLong())
            val body = r.json()
            (body["name"] as? String)?.let { game.name = it }
            (body["description"] as? String)?.let { game.description = it }
            body.filterKeys { it in game.config }.forEach { (k, v) -> game.config[k] = v }
            game.updated = Instant.now().toString()
            json(configuration(game))
        }
        on("PATCH", "develop.roblox.com", "/v2/places/(\\d+)") { r, g ->
            val u = session(r)
            val (game, place) = catalogue.place(g[0].toLong()) ?: refuse(404, "The place does not exist.")
            managed(u, game.id)
            (r.json()["name"] as? String)?.let { place.name = it }
            json(mapOf("id" to place.id, "universeId" to game.id, "name" to place.name, "description" to ""))
        }
        on("GET", "develop.roblox.com", "/v1/universes/(\\d+)/places") { r, g ->
            session(r)
            val game = catalogue.game(g[0].toLong()) ?: refuse(404, "The universe does not exist.")
            val all = if (r.q("sortOrder") == "Desc") game.places.reversed() else game.places
            val (p, next) = page(all, r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map { mapOf("id" to it.id, "universeId" to game.id, "name" to it.name, "description" to "") }, "nextPageCursor" to next))
        }
        on("GET", API, "/universes/v1/places/(\\d+)/universe") { _, g ->
            json(mapOf("universeId" to (catalogue.place(g[0].toLong())?.first?.id ?: refuse(404, "The place does not exist."))))
        }
        on("GET", "develop.roblox.com", "/v1/assets/(\\d+)/(saved-versions|published-versions)") { r, g ->
            val u = session(r)
            val (game, place) = catalogue.place(g[0].toLong()) ?: refuse(404, "The place does not exist.")
            managed(u, game.id)
            val all = place.versions.filter { g[1] == "saved-versions" || it.published }
                .let { if (r.q("sortOrder") == "Asc") it else it.reversed() }
            val (p, next) = page(all, r.int("limit", 10), r.q("cursor"))
            json(mapOf("data" to p.map { mapOf("Id" to it.number, "assetId" to place.id, "assetVersionNumber" to it.number,
                "creatorType" to "User", "creatorTargetId" to u.id, "created" to it.created, "isPublished" to it.published) },
                "nextPageCursor" to next))
        }
        on("POST", API, "/universes/v1/(\\d+)/places/(\\d+)/versions") { r, g ->
            val game = managed(keyHolder(r), g[0].toLong())
            val place = game.places.firstOrNull { it.id == g[1].toLong() } ?: refuse(404, "The place is not part of this universe.")
            if (r.body.isEmpty()) refuse(400, "The request body is empty.")
            json(mapOf("versionNumber" to catalogue.addVersion(game, place, r.body, r.q("versionType") == "Published")))
        }
        on("POST", API, "/universes/v1/universes/create") { r, _ ->
            val u = session(r)
            val groupId = r.q("groupId")?.toLongOrNull() ?: 0L
            if (groupId != 0L && catalogue.rank(u, groupId) < 100) refuse(403, "You cannot create experiences in this group.")
            // templatePlaceId must be present, but its value is ignored. Every new game starts
            // from the catalogue's template place, whereas Roblox copies the template that was
            // named.
            r.json()["templatePlaceId"] ?: refuse(400, "templatePlaceId is required.")
            val game = catalogue.createGame(u, groupId)
            json(mapOf("universeId" to game.id, "rootPlaceId" to game.places.first().id))
        }
    }

    companion object {
        private const val API = "apis.roblox.com"
        private const val JSON = "application/json; charset=utf-8"

        /** Asset types each store category lists: by the v1 search's category id and by the v2 search's name. */
        private val v1Types = mapOf(10 to setOf(10), 13 to setOf(13, 1), 3 to setOf(3), 40 to setOf(40, 4), 38 to setOf(38))
        private val v2Types = mapOf("Model" to setOf(10), "Decal" to setOf(13, 1), "Audio" to setOf(3), "MeshPart" to setOf(40, 4), "Plugin" to setOf(38))
        private val typeNames = mapOf(10 to "Models", 13 to "Decals", 1 to "Images", 3 to "Audio", 40 to "MeshParts", 4 to "Meshes", 38 to "Plugins")

        private fun problem(code: Int, message: String, headers: Map<String, String> = emptyMap()) = Reply(code,
            StubJson.write(mapOf("errors" to listOf(mapOf("code" to 0, "message" to message)))).toByteArray(Charsets.UTF_8), JSON, headers)

        private fun refuse(code: Int, message: String): Nothing = throw Refused(problem(code, message))

        /** Runs the stand-in until the process ends, printing its base address (the value for Settings.webBase). */
        @JvmStatic
        fun main(args: Array<String>) {
            println(PlatformStub().start().baseUrl)
            Thread.currentThread().join()
        }
    }
}
