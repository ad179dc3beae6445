/*
 * Keeps the studio's preferences in one private SharedPreferences file, each exposed as a typed
 * property with a fixed key and default. init must run first: until then getters return their
 * defaults, most setters throw, and the snap, selection and drag setters do nothing. Custom themes
 * are stored as one JSON array string and placed after the built-ins when the current theme is
 * looked up by name. Observers in listeners are notified through changed(), which only the
 * modernMaterials setter calls.
 */
package com.obrirel.mobilestudiotest.core

import android.content.Context
import android.content.SharedPreferences

object Settings {
    private var prefs: SharedPreferences? = null
    /**
     * Only the first call binds the file, and later calls are ignored; the application context
     * keeps this singleton from holding an Activity.
     */
    fun init(ctx: Context) { if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences("studio_settings", Context.MODE_PRIVATE) }
    /**
     * Setters use this so that a write before init fails with IllegalStateException instead of
     * being dropped.
     */
    private fun requirePrefs(): SharedPreferences = prefs ?: error("Settings.init not called")
    /**
     * f, b, s and i return the default both when the key is absent and when init has not run; s
     * also returns it if the stored string is null.
     */
    private fun f(k: String, d: Float) = prefs?.getFloat(k, d) ?: d
    private fun b(k: String, d: Boolean) = prefs?.getBoolean(k, d) ?: d
    private fun s(k: String, d: String) = prefs?.getString(k, d) ?: d
    private fun i(k: String, d: Int) = prefs?.getInt(k, d) ?: d

    // Observers run by changed().
    val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    /**
     * A CopyOnWriteArrayList is iterated over a snapshot, so a listener may add or remove
     * listeners during this loop without a ConcurrentModificationException.
     */
    fun changed() { for (l in listeners) l() }

    var themeName: String
        get() = s("theme", "Dark"); set(v) = requirePrefs().edit().putString("theme", v).apply()

    // Custom themes saved as JSON list in prefs
    fun customThemes(): List<Theme> {
        // A missing key, or no prefs yet, gives an empty list.
        val raw = prefs?.getString("customThemes", null) ?: return emptyList()
        // Any parse failure, including one thrown by Theme.fromJson for a single entry, discards
        // every custom theme, not just the bad one.
        return try { val a = org.json.JSONArray(raw); (0 until a.length()).map { Theme.fromJson(a.getJSONObject(it)) } } catch (e: Exception) { emptyList() }
    }
    /**
     * Overwrites the whole stored list, so adding one theme means saving customThemes() plus the
     * new one.
     */
    fun saveCustomThemes(list: List<Theme>) {
        val a = org.json.JSONArray(); list.forEach { a.put(it.toJson()) }
        requirePrefs().edit().putString("customThemes", a.toString()).apply()
    }
    /**
     * Built-ins come first, so theme never picks a custom theme that shares a built-in's name.
     */
    fun allThemes(): List<Theme> = Theme.builtIn + customThemes()
    /**
     * Rebuilds and reparses the list on every read; an unknown or deleted name resolves to
     * Theme.DARK.
     */
    val theme: Theme get() = allThemes().firstOrNull { it.name == themeName } ?: Theme.DARK

    /**
     * apply() updates the in-memory value at once and writes to disk in the background; setters
     * like this one do not call changed().
     */
    var flySpeed: Float
        get() = f("flySpeed", 1.0f); set(v) = requirePrefs().edit().putFloat("flySpeed", v).apply()
    var cameraSensitivity: Float
        get() = f("camSens", 1.0f); set(v) = requirePrefs().edit().putFloat("camSens", v).apply()
    var cameraSmoothing: Boolean
        get() = b("camSmooth", true); set(v) = requirePrefs().edit().putBoolean("camSmooth", v).apply()
    var playCameraSensitivity: Float
        get() = f("playSens", 1.0f); set(v) = requirePrefs().edit().putFloat("playSens", v).apply()
    var shiftLockSwitch: Boolean
        get() = b("shiftLockSwitch", true); set(v) = requirePrefs().edit().putBoolean("shiftLockSwitch", v).apply()
    var cameraMode: String
        get() = s("cameraMode", "Follow"); set(v) = requirePrefs().edit().putString("cameraMode", v).apply()

    // Defaults to "Dynamic Thumbstick"
    var movementMode: String
        get() = s("movementMode", "Dynamic Thumbstick"); set(v) = requirePrefs().edit().putString("movementMode", v).apply()
    var graphicsQuality: Int
        get() = i("gfx", 10); set(v) = requirePrefs().edit().putInt("gfx", v).apply()
    var volume: Int
        get() = i("volume", 10); set(v) = requirePrefs().edit().putInt("volume", v).apply()

    // Hide windows during play-test.
    var hideWindowsInPlaytest: Boolean
        get() = b("hidePlay", false); set(v) = requirePrefs().edit().putBoolean("hidePlay", v).apply()

    var editorFontSize: Float
        get() = f("editorFont", 13f); set(v) = requirePrefs().edit().putFloat("editorFont", v).apply()
    var autocomplete: Boolean
        get() = b("autocomplete", true); set(v) = requirePrefs().edit().putBoolean("autocomplete", v).apply()
    var autoIndent: Boolean
        get() = b("autoIndent", true); set(v) = requirePrefs().edit().putBoolean("autoIndent", v).apply()
    var autoCloseBrackets: Boolean
        get() = b("autoClose", true); set(v) = requirePrefs().edit().putBoolean("autoClose", v).apply()
    /**
     * Stores the value first, then notifies listeners, so they read the new setting.
     */
    var modernMaterials: Boolean
        get() = b("modernMaterials", true)
        set(v) { requirePrefs().edit().putBoolean("modernMaterials", v).apply(); changed() }
    var showFps: Boolean
        get() = b("showFps", true); set(v) = requirePrefs().edit().putBoolean("showFps", v).apply()
    var renderDistance: String
        get() = s("renderDist", "Automatic"); set(v) = requirePrefs().edit().putString("renderDist", v).apply()

    // GUI editor behaviour
    var guiSmartGuides: Boolean get() = b("guiGuides", true); set(v) = requirePrefs().edit().putBoolean("guiGuides", v).apply()
    var guiGrid: Int get() = i("guiGrid", 0); set(v) = requirePrefs().edit().putInt("guiGrid", v).apply()
    var confirmDelete: Boolean get() = b("confirmDel", false); set(v) = requirePrefs().edit().putBoolean("confirmDel", v).apply()

    // Move/rotate snap increments and toggles
    var moveSnap: Float get() = f("moveSnap", 1f); set(v) { prefs?.edit()?.putFloat("moveSnap", v)?.apply() }
    /**
     * These setters and the ones after them use safe calls, so before init they do nothing instead
     * of throwing.
     */
    var rotSnap: Float get() = f("rotSnap", 15f); set(v) { prefs?.edit()?.putFloat("rotSnap", v)?.apply() }
    var moveSnapOn: Boolean get() = b("moveSnapOn", true); set(v) { prefs?.edit()?.putBoolean("moveSnapOn", v)?.apply() }
    var rotSnapOn: Boolean get() = b("rotSnapOn", true); set(v) { prefs?.edit()?.putBoolean("rotSnapOn", v)?.apply() }

    // Select inside models
    var selectInsideModels: Boolean get() = b("selInside", false); set(v) { prefs?.edit()?.putBoolean("selInside", v)?.apply() }

    var dragCollisions: Boolean get() = b("dragCollisions", false); set(v) { prefs?.edit()?.putBoolean("dragCollisions", v)?.apply() }

    // Plugin UI scale
    var pluginUiScale: Float get() = f("pluginScale", 0f); set(v) { prefs?.edit()?.putFloat("pluginScale", v)?.apply() }

    /**
     * Base address of a stand-in for the platform's web API (stubs/, e.g. "http://127.0.0.1:40123"). When set,
     * net/Http sends every request for a platform host there, with the host as the first path segment; empty means
     * the real hosts.
     */
    var webBase: String
        get() = s("webBase", ""); set(v) = requirePrefs().edit().putString("webBase", v).apply()
}
