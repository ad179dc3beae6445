/*
 * Persists the last-known game and group lists per account as JSON strings in a private
 * SharedPreferences file. It also holds process-lifetime icon maps keyed by id, which are safe for
 * concurrent access. Writers serialize with short field keys, and readers rebuild the objects. A
 * reader returns null when the entry is missing or cannot be parsed, so callers can treat both
 * cases as no cache. Stored keys combine a kind prefix with the account id.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.content.SharedPreferences
import com.obrirel.mobilestudiotest.net.RobloxCloud
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Start-screen cache: last-known game and group lists persisted in
 * SharedPreferences, plus in-memory icon caches.
 */
object StartCache {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("start_cache", Context.MODE_PRIVATE)

    // ── icons ──
    /** Cached game icons. */
    val icons: MutableMap<Long, String> = ConcurrentHashMap<Long, String>()
    /** Cached group icons. */
    val groupIcons: MutableMap<Long, String> = ConcurrentHashMap<Long, String>()

    /**
     * Clearing the file drops every account's lists at once. The in-memory icon maps are not
     * touched.
     */
    fun forget(ctx: Context) {
        prefs(ctx).edit().clear().apply()   // entries are keyed per account id
    }

    // ── game-list persistence (per account) ─────────────────────────────────
    @Throws(JSONException::class)
    private fun gameJson(g: RobloxCloud.Game) = JSONObject()
        .put("u", g.universeId).put("n", g.name).put("r", g.rootPlaceId)
        .put("t", g.updated).put("o", g.owner).put("g", g.groupId)

    /**
     * The opt getters turn missing fields into 0 or "" instead of throwing.
     */
    private fun gameOf(o: JSONObject) = RobloxCloud.Game(
        o.optLong("u"), o.optString("n"), o.optLong("r"),
        o.optString("t"), o.optString("o"), o.optLong("g")
    )

    /**
     * kind selects the key prefix, for example kind "games" and uid 42 read "games_42". Any parse
     * failure yields null, the same as an absent entry.
     */
    fun games(ctx: Context, uid: Long, kind: String = "games"): List<RobloxCloud.Game>? {
        return try {
            val arr = JSONArray(prefs(ctx).getString("${kind}_$uid", null) ?: return null)
            List(arr.length()) { gameOf(arr.getJSONObject(it)) }
        } catch (_: Exception) { null }
    }

    @Throws(JSONException::class)
    fun putGames(ctx: Context, uid: Long, list: List<RobloxCloud.Game>, kind: String = "games") {
        val arr = JSONArray()
        list.forEach { arr.put(gameJson(it)) }
        prefs(ctx).edit().putString("${kind}_$uid", arr.toString()).apply()
    }

    /**
     * Returns the stored "in" count paired with each group and its games. A missing "list" or
     * per-group "games" array makes getJSONArray throw, so the whole result becomes null.
     */
    fun groups(ctx: Context, uid: Long): Pair<Int, List<Pair<RobloxCloud.Group, List<RobloxCloud.Game>>>>? {
        return try {
            val o = JSONObject(prefs(ctx).getString("groups_$uid", null) ?: return null)
            val arr = o.getJSONArray("list")
            o.optInt("in") to List(arr.length()) { i ->
                val go = arr.getJSONObject(i)
                val ga = go.getJSONArray("games")
                RobloxCloud.Group(
                    go.optLong("id"), go.optString("name"),
                    go.optString("role"), go.optInt("rank")
                ) to List(ga.length()) { j -> gameOf(ga.getJSONObject(j)) }
            }
        } catch (_: Exception) { null }
    }

    /**
     * The layout is {"in": count, "list": [{id, name, role, rank, games: [...]}]}, and each game
     * is encoded with gameJson, as in putGames.
     */
    fun putGroups(ctx: Context, uid: Long, inGroups: Int,
        list: List<Pair<RobloxCloud.Group, List<RobloxCloud.Game>>>) {
        val arr = JSONArray()
        list.forEach { (g, gl) ->
            val ga = JSONArray(); gl.forEach { ga.put(gameJson(it)) }
            arr.put(JSONObject().put("id", g.id).put("name", g.name)
                .put("role", g.role).put("rank", g.rank).put("games", ga))
        }
        prefs(ctx).edit().putString("groups_$uid",
            JSONObject().put("in", inGroups).put("list", arr).toString()).apply()
    }
}
