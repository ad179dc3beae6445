/*
 * Keeps per-host network permissions as booleans keyed by host name in the "web_permissions"
 * preferences. allow returns a stored decision directly; otherwise it prompts through asker and
 * blocks until there is an answer or a timeout. A per-host latch makes concurrent callers share
 * one prompt, and all of them then read the same stored result. isRobloxHost is a separate suffix
 * check on host names.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Per-host allow/deny decisions, remembered in shared preferences.
 *
 * A host with no stored decision is put to the user through [asker]; the answer
 * is stored per host. Roblox hosts are never asked about here.
 */
object WebPermissions {
    private const val PREFS = "web_permissions"
    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Asks the user about a host; a non-null answer passed to onResult is remembered. */
    @Volatile var asker: ((host: String, who: String, onResult: (Boolean?) -> Unit) -> Unit)? = null

    private val pending = ConcurrentHashMap<String, CountDownLatch>()

    /** Whether host is, or is under, a Roblox-owned domain. */
    fun isRobloxHost(host: String): Boolean {
        // The host is normalised before matching, e.g. "CDN.RbxCdn.com." becomes "cdn.rbxcdn.com"
        // and matches via ".rbxcdn.com", while "notroblox.com" fails because a dot must precede
        // the suffix.
        val h = host.lowercase().trimEnd('.')
        return listOf("roblox.com","rbxcdn.com","robloxlabs.com","rbx.com","roblox.cn","roblox.qq.com","robloxdev.com")
            .any { h == it || h.endsWith(".$it") }
    }

    /** Stored decision for a host, or null if never decided. */
    fun decision(ctx: Context, host: String): Boolean? =
        if (prefs(ctx).contains(host)) prefs(ctx).getBoolean(host, false) else null

    /** All explicitly remembered decisions (host → allowed). */
    fun remembered(ctx: Context): Map<String, Boolean> =
        prefs(ctx).all.mapNotNull { (k, v) -> (v as? Boolean)?.let { k to it } }.toMap()

    /** Forget every remembered decision. */
    fun forgetAll(ctx: Context) { prefs(ctx).edit().clear().apply() }

    /**
     * Resolve whether a host may be reached.
     * Roblox hosts give false here. A stored decision is returned as is; otherwise
     * the first caller for a host invokes [asker] and every caller for that host
     * waits on the same latch for up to two minutes.
     */
    @Throws(InterruptedException::class)
    fun allow(ctx: Context, host: String, who: String): Boolean {
        if (isRobloxHost(host)) return false
        decision(ctx, host)?.let { return it }
        val ask = asker ?: return false
        var mine = false
        // The lambda runs only for the thread that creates the latch, so exactly one caller per
        // host sets mine and shows the prompt.
        val latch = pending.computeIfAbsent(host) { mine = true; CountDownLatch(1) }
        if (mine) try {
            // A null answer stores nothing, so this call returns false and the next call prompts
            // again.
            ask(host, who) { ok ->
                if (ok != null) ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(host, ok).commit()
                latch.countDown()
            }
        } catch (_: Exception) { latch.countDown() }
        // After two minutes without an answer, the waiters continue, find no stored decision and
        // return false.
        latch.await(2, TimeUnit.MINUTES)
        if (mine) pending.remove(host)
        // Re-read the stored verdict, that's the source of truth (and what other
        // concurrent waiters for the same host see).
        return decision(ctx, host) == true
    }
}
