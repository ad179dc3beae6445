/*
 * Collects log lines in memory, each stamped with wall-clock time and a level. The print, info,
 * warn and error helpers all funnel into add. Readers take copies through snapshot, and listeners
 * receive each new entry, or null after clear.
 */
package com.obrirel.mobilestudiotest.core

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-memory log collector. Keeps every entry in a thread-safe, capped buffer,
 * mirrors it to logcat and notifies listeners (with null after a clear).
 */
object OutputLog {
    class Entry(val time: Long, val level: Level, val text: String)
    enum class Level { PRINT, INFO, WARN, ERROR }

    private val entries = ArrayList<Entry>()
    val listeners = CopyOnWriteArrayList<(Entry?) -> Unit>()

    fun snapshot(): List<Entry> = synchronized(entries) { entries.toList() }

    fun add(level: Level, text: String) {
        val e = Entry(System.currentTimeMillis(), level, text)
        synchronized(entries) {
            entries.add(e)
            // When the size passes 3000, the oldest 500 entries are dropped at once, so 3001
            // entries fall to 2501 rather than being trimmed on every add.
            if (entries.size > 3000) entries.subList(0, 500).clear()
        }
        // Any logcat failure is ignored so it can never stop listeners from being notified.
        try { Log.i("MobileStudio", "[$level] $text") } catch (_: Throwable) {}
        // Listeners run on the caller's thread, outside the lock.
        for (l in listeners) l(e)
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
        for (l in listeners) l(null)
    }

    fun print(s: String) = add(Level.PRINT, s)
    fun info(s: String) = add(Level.INFO, s)
    fun warn(s: String) = add(Level.WARN, s)
    fun error(s: String) = add(Level.ERROR, s)
}
