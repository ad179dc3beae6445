/*
 * Part of the stand-in for the platform's web API (for tests and the start command): the data it serves, read from
 * stubs/catalogue (catalogue.json and the files it names, on the test class path under /stubs/). Users with their
 * session cookies, API keys, avatar colours and inventories; groups with their members' roles; store assets with
 * their bytes; games with their places. What the app changes (new games, renamed ones, uploaded place versions,
 * signed-out cookies) is kept in memory for the life of the server. PlatformStub calls in here one request at a time.
 */
package com.obrirel.mobilestudiotest.stubs

import java.time.Instant

@Suppress("UNCHECKED_CAST")
class Catalogue private constructor(root: Map<String, Any?>) {
    class User(
        val id: Long, val name: String, val displayName: String, val cookie: String, val apiKey: String,
        val avatarType: String,
        /** Body colours by part stem (head, torso, leftArm, …): hex for the v2 avatar JSON, BrickColor ids for v1. */
        val colors: Map<String, String>, val colorIds: Map<String, Long>,
        val inventory: List<Long>,
    )
    class Role(val user: Long, val name: String, val rank: Int)
    class Group(val id: Long, val name: String, val roles: List<Role>)
    class Asset(
        val id: Long, val type: Int, val name: String, val description: String, val keywords: String,
        val creator: Long, val priceCents: Long, val upVotes: Int, val downVotes: Int, val created: String,
        val previews: List<Long>,
        /** artist, title, durationSeconds and audioType of a sound; null for other assets. */
        val audio: Map<String, Any?>?,
        val bytes: ByteArray,
    )
    class Version(val number: Int, val bytes: ByteArray, val published: Boolean, val created: String)
    class Place(val id: Long, var name: String, val versions: MutableList<Version>)
    /** A universe owned by [userId], or by the group [groupId] when that is not 0. */
    class Game(
        val id: Long, var name: String, var description: String, val userId: Long, val groupId: Long,
        val created: String, var updated: String, val places: MutableList<Place>,
        /** The universe* avatar settings the configuration calls read and change. */
        val config: MutableMap<String, Any?>,
    )

    val users: List<User> = list(root["users"]).map { u ->
        User(long(u["id"]), str(u["name"]), str(u["displayName"]), str(u["cookie"]), str(u["apiKey"]),
            str(u["avatarType"]), (u["colors"] as Map<String, String>), (u["colorIds"] as Map<String, Number>).mapValues { it.value.toLong() },
            nums(u["inventory"]))
    }
    val groups: List<Group> = list(root["groups"]).map { g ->
        Group(long(g["id"]), str(g["name"]), list(g["roles"]).map { Role(long(it["user"]), str(it["name"]), long(it["rank"]).toInt()) })
    }
    /** By id, in catalogue order (the order searches list them in). */
    val assets: Map<Long, Asset> = list(root["assets"]).map { a ->
        Asset(long(a["id"]), long(a["type"]).toInt(), str(a["name"]), str(a["description"]), str(a["keywords"]),
            long(a["creator"]), long(a["priceCents"]), long(a["upVotes"]).toInt(), long(a["downVotes"]).toInt(),
            str(a["created"]), nums(a["previews"]), a["audio"] as Map<String, Any?>?, read(str(a["file"])))
    }.associateByTo(LinkedHashMap()) { it.id }
    /** The image every thumbnail, icon and headshot shows. */
    val thumbnail: ByteArray = assets.getValue(long(root["thumbnail"])).bytes
    /** What a created game's start place holds at first. */
    private val template: ByteArray = read(str(root["templatePlace"]))
    val games: MutableList<Game> = list(root["games"]).mapTo(ArrayList()) { g ->
        Game(long(g["id"]), str(g["name"]), str(g["description"]), long(g["user"]), long(g["group"]), str(g["created"]), str(g["created"]),
            list(g["places"]).mapTo(ArrayList()) { p ->
                Place(long(p["id"]), str(p["name"]), arrayListOf(Version(1, read(str(p["file"])), true, str(g["created"]))))
            }, defaultConfig())
    }
    private val signedOut = HashSet<String>()
    /** Ids for created games and their places, above any the catalogue uses. */
    private var nextId = 9000L

    fun user(id: Long) = users.firstOrNull { it.id == id }
    fun userByCookie(cookie: String) = users.firstOrNull { it.cookie == cookie && cookie !in signedOut }
    fun userByKey(key: String) = users.firstOrNull { it.apiKey.isNotEmpty() && it.apiKey == key }
    fun userByName(name: String) = users.firstOrNull { it.name.equals(name, true) }
    fun group(id: Long) = groups.firstOrNull { it.id == id }
    fun game(id: Long) = games.firstOrNull { it.id == id }
    /** The game holding place [id] and the place, or null for an id that is no place. */
    fun place(id: Long): Pair<Game, Place>? = games.firstNotNullOfOrNull { g -> g.places.firstOrNull { it.id == id }?.let { g to it } }

    /** [u]'s rank in group [groupId]; 0 when not a member. */
    fun rank(u: User, groupId: Long) = group(groupId)?.roles?.firstOrNull { it.user == u.id }?.rank ?: 0
    /** Owners manage their games; in a group, ranks of 100 and above manage its games. */
    fun canManage(u: User, g: Game) = if (g.groupId != 0L) rank(u, g.groupId) >= 100 else g.userId == u.id

    /** Ends the session of [cookie]: later requests with it are not signed in. */
    fun signOut(cookie: String) { signedOut += cookie }

    /** A new game from the template place, owned by [u] or, when [groupId] is not 0, by that group. */
    fun createGame(u: User, groupId: Long): Game {
        val now = Instant.now().toString()
        val id = ++nextId
        val place = Place(++nextId, "Untitled Experience", arrayListOf(Version(1, template, true, now)))
        return Game(id, "Untitled Experience", "", if (groupId != 0L) 0L else u.id, groupId, now, now, arrayListOf(place), defaultConfig())
            .also { games += it }
    }

    /** Stores [bytes] as the next version of [place] and returns its number. */
    fun addVersion(g: Game, place: Place, bytes: ByteArray, published: Boolean): Int {
        val now = Instant.now().toString()
        val n = (place.versions.maxOfOrNull { it.number } ?: 0) + 1
        place.versions += Version(n, bytes, published, now)
        g.updated = now
        return n
    }

    private fun defaultConfig(): MutableMap<String, Any?> = linkedMapOf(
        "universeAvatarType" to "MorphToR15",
        "universeCollisionType" to "OuterBox",
        "universeAvatarMinScales" to mapOf("height" to 0.9, "width" to 0.7, "head" to 0.95, "depth" to 0.7, "bodyType" to 0.0, "proportion" to 0.0),
        "universeAvatarMaxScales" to mapOf("height" to 1.05, "width" to 1.0, "head" to 1.0, "depth" to 1.0, "bodyType" to 1.0, "proportion" to 1.0),
    )

    companion object {
        /** The catalogue as kept in stubs/catalogue, read from the class path. */
        fun load(): Catalogue = Catalogue(StubJson.parse(String(read("catalogue.json"), Charsets.UTF_8)) as Map<String, Any?>)

        private fun read(name: String): ByteArray =
            Catalogue::class.java.getResourceAsStream("/stubs/$name")?.use { it.readBytes() } ?: error("Missing catalogue file $name")

        private fun list(v: Any?): List<Map<String, Any?>> = (v as? List<*>).orEmpty().map { it as? Map<String, Any?> ?: emptyMap() }
        private fun nums(v: Any?): List<Long> = (v as? List<*>).orEmpty().map(::long)
        private fun long(v: Any?): Long = (v as Number).toLong()
        private fun str(v: Any?): String = v as? String ?: ""
    }
}
