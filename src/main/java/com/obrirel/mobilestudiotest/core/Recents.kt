/*
 * Stores a most-recent-first list of local and cloud places as one JSON array string in shared
 * preferences. list parses that string back into Entry objects, and add and remove rewrite the
 * whole array. Entries are matched through Entry.key, so each place is stored only once.
 */
package com.obrirel.mobilestudiotest.core

import android.content.Context
import com.obrirel.mobilestudiotest.ui.Create
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently opened places: local project folders and cloud places (by place ID),
 * shown together.
 */
object Recents {
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("recents", Context.MODE_PRIVATE)

    class Entry(
        val name: String,
        val placeId: Long = 0L,   // 0 = a local project folder (keyed by `uri`)
        val universeId: Long = 0L,
        val uri: String? = null,
        val time: Long = System.currentTimeMillis(),
        // User id stored with the entry; 0 if none.
        val userId: Long = 0L
    ) {
        val isCloud get() = placeId != 0L
        // Cloud entries are keyed by place ID and local ones by URI; placeId 123 gives "p:123",
        // while a local folder gives "f:" plus its uri.
        fun key() = if (isCloud) "p:$placeId" else "f:$uri"
    }

    fun list(ctx: Context): List<Entry> {
        // No saved list, or a string that fails to parse, yields an empty list instead of an
        // error.
        val raw = prefs(ctx).getString("list", null) ?: return emptyList()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getJSONObject(it).let { o ->
                Entry(o.optString("name"), o.optLong("placeId"), o.optLong("universeId"),
                    o.optString("uri").ifEmpty { null }, o.optLong("time"), o.optLong("userId"))
            }}
        } catch (_: Exception) { emptyList() }
    }

    /** Add/update an entry at the front (most recent first), capped. */
    fun add(ctx: Context, e: Entry) {
        // Removing any entry with the same key first means re-adding an existing place moves it to
        // the front instead of duplicating it.
        val l = list(ctx).filter { it.key() != e.key() }.toMutableList()
        l.add(0, e)
        val out = JSONArray()
        // Only the first 40 entries are written, so the oldest are dropped once the list is full.
        l.take(40).forEach { out.put(JSONObject().put("name", it.name).put("placeId", it.placeId)
            .put("universeId", it.universeId).put("uri", it.uri ?: "").put("time", it.time)
            .put("userId", it.userId)) }
        prefs(ctx).edit().putString("list", out.toString()).apply()
    }

    fun remove(ctx: Context, e: Entry) {
        Create.onRemove(e)
        // The remaining entries are rewritten in their existing order, with no cap applied.
        val l = list(ctx).filter { it.key() != e.key() }
        val out = JSONArray()
        l.forEach { out.put(JSONObject().put("name", it.name).put("placeId", it.placeId)
            .put("universeId", it.universeId).put("uri", it.uri ?: "").put("time", it.time)
            .put("userId", it.userId)) }
        prefs(ctx).edit().putString("list", out.toString()).apply()
    }
}
