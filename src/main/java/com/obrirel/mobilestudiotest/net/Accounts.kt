/*
 * Keeps a JSON array of accounts under the "accounts" key in private shared preferences, while the
 * active session lives in RobloxApi's own cookie and user fields. Reads go through list, which
 * also folds an active session missing from the array into it. Every write rewrites the whole
 * array and then runs each registered listener.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * All signed-in Roblox accounts + which one is active. The active account's
 * cookie/user is mirrored into [RobloxApi]'s auth storage so every API call
 * picks it up.
 */
object Accounts {
    private const val PREFS = "roblox_auth"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    class Account(val userId: Long, val name: String, val displayName: String, val cookie: String)

    /**
     * If the stored JSON is unparseable, the error is swallowed and only the entries read before
     * the failure are kept. Missing fields become 0 or empty strings.
     */
    fun list(ctx: Context): List<Account> {
        val raw = prefs(ctx).getString("accounts", null)
        val out = ArrayList<Account>()
        if (raw != null) try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out.add(Account(o.optLong("id"), o.optString("name"), o.optString("displayName"),
                    o.optString("cookie")))
            }
        } catch (_: Exception) {}
        // migrate the single legacy session into the list if it isn't there yet
        val legacyCookie = RobloxApi.cookie(ctx)
        val legacyId = RobloxApi.userId(ctx)
        // A session counts only with a non-empty cookie and a non-zero id. It goes to the front
        // and is saved at once, so a call meant only to read may also write.
        if (legacyCookie.isNotEmpty() && legacyId != 0L && out.none { it.userId == legacyId }) {
            out.add(0, Account(legacyId, RobloxApi.userName(ctx), RobloxApi.displayName(ctx), legacyCookie))
            save(ctx, out)
        }
        return out
    }

    private fun save(ctx: Context, list: List<Account>) {
        val a = JSONArray()
        for (x in list) a.put(JSONObject()
            .put("id", x.userId).put("name", x.name)
            .put("displayName", x.displayName).put("cookie", x.cookie))
        prefs(ctx).edit().putString("accounts", a.toString()).apply()
    }

    /**
     * Any entry with the same userId is dropped before the new one goes in at index 0, so ids stay
     * unique and the newest comes first. For example, [A(1), B(2)] upserting B' gives [B', A].
     */
    fun upsert(ctx: Context, acc: Account) {
        val list = list(ctx).filter { it.userId != acc.userId }.toMutableList()
        list.add(0, acc)
        save(ctx, list)
        notifyChanged()
    }

    /**
     * An id that isn't present still causes a rewrite and a notify. Because list re-adds the
     * active session, the active id comes back on the next list call while its cookie is set.
     */
    fun remove(ctx: Context, userId: Long) {
        save(ctx, list(ctx).filter { it.userId != userId })
        notifyChanged()
    }

    /**
     * The fallback Account is only reached when the stored id is 0, since list would otherwise
     * have migrated the session into the array. The fallback is never saved.
     */
    fun active(ctx: Context): Account? {
        val cookie = RobloxApi.cookie(ctx)
        if (cookie.isEmpty()) return null
        val id = RobloxApi.userId(ctx)
        return list(ctx).firstOrNull { it.userId == id }
            ?: Account(id, RobloxApi.userName(ctx), RobloxApi.displayName(ctx), cookie)
    }

    /** Make [acc] the active session for every API call. */
    fun switchTo(ctx: Context, acc: Account) {
        RobloxApi.setCookie(ctx, acc.cookie)
        RobloxApi.setUser(ctx, acc.userId, acc.name, acc.displayName)
        // Cookie and user are stored before the cloud session is reset and listeners run, so
        // anything they trigger sees the new account.
        RobloxCloud.resetSession()
        notifyChanged()
    }

    fun useGuest(ctx: Context) {
        // Guest is the empty cookie with user id 0, which active reports as no account.
        RobloxApi.setCookie(ctx, "")
        RobloxApi.setUser(ctx, 0L, "", "")
        RobloxCloud.resetSession()
        notifyChanged()
    }

    /**
     * Listeners run synchronously on the thread that made the change. The copy-on-write list lets
     * a listener add or remove listeners during iteration.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun notifyChanged() { for (l in listeners) l() }
}
