/*
 * Turns class, general and UI icon names into drawables by trying an icon pack unpacked from a zip
 * into internal storage, then built-in icons, then a drawn abbreviation badge. Decoded pack
 * bitmaps sit in a map guarded by synchronized blocks and keyed by theme prefix, kind and name.
 * Each file is therefore read at most once until an import or removal clears the map and calls
 * every listener. The pack directory is only known after init (importZip calls it itself).
 * Instance lookups climb the ClassDb superclass chain, and badge colours follow the class
 * category.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.obrirel.mobilestudiotest.model.ClassDb

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Icon source resolver. Resolution order per lookup:
 *   icon pack (user-imported zip, see [importZip]) → [BuiltinIcons] → abbreviation badge.
 *
 * Layout after import (internal storage):
 *   files/iconpack/{general,instance,ui}/<Name>.png
 *   files/iconpack/light/{general,instance,ui}/<Name>.png   (optional pair)
 */
object Icons {

    /**
     * While this is null, load never touches disk, so every lookup falls through to built-ins or a
     * badge.
     */
    private var dir: File? = null                       // set in init()
    /**
     * Misses are stored as null so a missing file is not checked again on each lookup; every
     * access is inside synchronized(cache).
     */
    private val cache = HashMap<String, Bitmap?>()      // key: "general/X" etc
    /**
     * Iteration runs over a snapshot, so listeners may be added or removed while forEach is
     * notifying them.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()  // notified when the pack is replaced or removed

    fun init(ctx: Context) {
        if (dir == null) dir = File(ctx.filesDir, "iconpack")
    }

    /**
     * Only general or instance folders count, so a pack holding just ui icons reads as not
     * installed.
     */
    val installed: Boolean get() = dir != null &&
        ((File(dir, "general").isDirectory) || File(dir, "instance").isDirectory)

    private fun load(kind: String, name: String): Bitmap? {
        val light = Ui.LIGHT
        // With Ui.LIGHT true, kind "instance" and name "Part", the key is "light/instance/Part"
        // and the file is iconpack/light/instance/Part.png; the two themes never share cache
        // entries.
        val key = (if (light) "light/" else "") + "$kind/$name"
        synchronized(cache) {
            if (key in cache) return cache[key]
            // Only the current theme's set is consulted; a miss is cached as null.
            val f = dir?.let { File(it, "$key.png") }
            val bmp = if (f != null && f.isFile)
                // A decode failure or thrown error becomes null and is cached like a missing file.
                try { BitmapFactory.decodeFile(f.path) } catch (_: Throwable) { null }
            else null
            cache[key] = bmp
            return bmp
        }
    }

    // Walk the superclass chain so subclasses without their own art inherit it.
    fun instanceBitmap(cls: String): Bitmap? {
        var c: String? = cls
        // The guard caps the walk at 12 lookups, so a cyclic or very deep chain from
        // ClassDb.superclass still ends.
        var guard = 0
        while (c != null && guard++ < 12) {
            load("instance", c)?.let { return it }
            // The walk stops at "Instance" without asking ClassDb for a further superclass.
            c = if (c == "Instance") null else ClassDb.superclass(c)
        }
        return null
    }

    fun generalBitmap(name: String): Bitmap? = load("general", name)

    fun uiBitmap(name: String): Bitmap? = load("ui", name)

    // ---- drawable facades (always return a drawable) ----

    // Pack bitmap → built-in → badge coloured by class category.
    fun instance(ctx: Context, cls: String): Drawable =
        instanceBitmap(cls)?.let { pixelated(ctx, it) }
            ?: BuiltinIcons.instance(cls)
            ?: Badge(abbrev(cls), categoryColor(cls))

    /**
     * fallback changes only the badge text, not which pack or built-in icon is looked up.
     */
    fun general(ctx: Context, name: String, fallback: String = name): Drawable =
        generalBitmap(name)?.let { pixelated(ctx, it) }
            ?: BuiltinIcons.general(name)
            // Service names and known class names fall back to their instance icon.
            ?: (if (ClassDb.isServiceName(name) || name in knownClassIcons) BuiltinIcons.instance(name) else null)
            ?: Badge(abbrev(fallback), 0xFF5A6B7D.toInt())

    // UI chrome icons: pack → builtin → plain text badge.
    fun ui(ctx: Context, name: String, fallback: String): Drawable =
        uiBitmap(name)?.let { pixelated(ctx, it) }
            ?: BuiltinIcons.ui(name)
            ?: Badge(fallback, 0, true)

    /**
     * Names here are not services but still reuse their built-in instance art when asked for as
     * general icons.
     */
    private val knownClassIcons = setOf(
        "Script", "LocalScript", "ModuleScript", "Model", "Folder", "Plugin",
        "Humanoid", "Sound", "Decal",
    )

    private fun pixelated(ctx: Context, b: Bitmap): BitmapDrawable =
        BitmapDrawable(ctx.resources, b).apply { isFilterBitmap = false }

    /**
     * Examples: "ModuleScript" gives "MS", "Vector3Value" gives caps "V3V" and returns "V3",
     * "Part" has one capital and gives "Pa", and an empty string gives "?".
     */
    private fun abbrev(s: String): String {
        val caps = s.filter { it.isUpperCase() || it.isDigit() }
        if (caps.length >= 2) return caps.take(2)
        if (s.isNotEmpty()) return s.take(2).replaceFirstChar { it.uppercase() }
        return "?"
    }

    /**
     * The first matching branch wins, so order sets priority; Model and Folder match by exact
     * name, not by inheritance.
     */
    private fun categoryColor(cls: String): Int = when {
        ClassDb.isA(cls, "LuaSourceContainer") -> 0xFF3A7BD5.toInt()
        ClassDb.isA(cls, "BasePart") -> 0xFF8C8C8C.toInt()
        ClassDb.isA(cls, "GuiBase2d") || ClassDb.isA(cls, "UIBase") -> 0xFF3FA66B.toInt()
        cls == "Model" || cls == "Folder" -> 0xFFC9A227.toInt()
        ClassDb.isA(cls, "ValueBase") -> 0xFF8E6CC7.toInt()
        ClassDb.isServiceName(cls) -> 0xFF4E6C88.toInt()
        else -> 0xFF6B6B6B.toInt()
    }

    // ----------------------------------------------------------- import

    /**
     * Import a Vanilla-3-style icon pack zip.
     * Accepts both the wrapped layout
     *   "<anything>/Dark/RobloxCustom/{instance,general,ui}/16x/200/Name.png"
     * and a flat "{instance,general,ui}/16x/200/Name.png" zip (treated as Dark
     * with no palette). Prefers Dark/Colourful as the default pack; also installs
     * the Light variant of the chosen palette if present for the light theme.
     *
     * Stages into iconpack.new and replaces the installed pack only after
     * extraction finishes. Returns the number of icons installed for the default theme.
     */
    fun importZip(ctx: Context, input: InputStream): Int {
        init(ctx)
        // The stream is copied to a cache file because ZipFile needs a file it can seek in.
        val tmp = File(ctx.cacheDir, "iconpack_import.zip")
        tmp.outputStream().use { input.copyTo(it) }

        // Groups are: 1 the optional palette folder just before the theme, 2 the theme, 3 the
        // kind, 4 the resolution and 5 the file name without ".png".
        val rx = Regex(
            "(?:^|/)(?:([^/]+)/)?(Dark|Light)/RobloxCustom/(instance|general|ui)/(16x|32x)/200/([^/]+)\\.png$",
            RegexOption.IGNORE_CASE,
        )
        // This is tried only when the wrapped pattern misses; its entries get an empty palette and
        // the Dark theme.
        val loose = Regex("(?:^|/)(instance|general|ui)/(16x|32x)/200/([^/]+)\\.png$", RegexOption.IGNORE_CASE)
        // Kind and resolution are lowercased so later equality checks ignore the zip's casing;
        // theme is compared case-insensitively and name keeps its case.
        class E(val palette: String, val theme: String, val kind: String, val res: String, val name: String, val entry: ZipEntry)

        var generalCount = 0
        ZipFile(tmp).use { zip ->
            val all = ArrayList<E>()
            for (e in zip.entries()) {
                if (e.isDirectory) continue
                // Backslash separators are normalised so the patterns, which expect '/', still
                // match.
                val n = e.name.replace('\\', '/')
                val m = rx.find(n)
                if (m != null) {
                    all.add(E(m.groupValues[1], m.groupValues[2], m.groupValues[3].lowercase(),
                        m.groupValues[4].lowercase(), m.groupValues[5], e))
                    continue
                }
                val l = loose.find(n)
                if (l != null) all.add(E("", "Dark", l.groupValues[1].lowercase(), l.groupValues[2].lowercase(), l.groupValues[3], e))
            }
            if (all.isEmpty()) throw IllegalArgumentException(
                "No Vanilla icons found in this zip. Pick the \"Vanilla 3 for Roblox Studio\" zip from itch.io.")

            // Default: Dark preferred, Colourful preferred.
            val darks = all.filter { it.theme.equals("Dark", true) }.ifEmpty { all }
            // distinct keeps first-seen zip order, so without a Colourful palette the earliest
            // Dark entry's palette wins; the empty palette of flat entries counts as one.
            val paletteOrder = darks.map { it.palette }.distinct()
            val chosenPal = paletteOrder.firstOrNull { it.equals("Colourful", true) } ?: paletteOrder.first()

            val staging = File(ctx.filesDir, "iconpack.new")
            // This removes leftovers from an earlier staging that never reached the rename.
            staging.deleteRecursively()

            fun extract(list: List<E>, subdir: String) {
                for (kind in listOf("instance", "general", "ui")) {
                    val pick = list.filter { it.kind == kind }
                    if (pick.isEmpty()) continue
                    // prefer the 32x variant per name (crisper), fall back to first
                    val byName = pick.groupBy { it.name }
                    // A name found at both 16x and 32x takes the 32x file; a name found only at
                    // 16x keeps that one.
                    val chosen = byName.mapValues { (_, v) -> v.firstOrNull { it.res == "32x" } ?: v.first() }
                    val d = File(staging, subdir + kind).apply { mkdirs() }
                    for ((_, e) in chosen) {
                        zip.getInputStream(e.entry).use { ins ->
                            File(d, "${e.name}.png").outputStream().use { ins.copyTo(it) }
                        }
                        // Every file written for the default set is counted across all three
                        // kinds, one per name per kind; light files are not counted.
                        if (subdir.isEmpty()) generalCount++
                    }
                }
            }

            extract(darks.filter { it.palette == chosenPal }, "")
            // Light files go under light/, matching the prefix load adds when Ui.LIGHT is true.
            extract(all.filter { it.theme.equals("Light", true) && it.palette == chosenPal }, "light/")

            val target = File(ctx.filesDir, "iconpack")
            // The old pack is deleted only after both extractions finish, so an exception while
            // extracting leaves it in place.
            target.deleteRecursively()
            staging.renameTo(target)
            dir = target
        }
        tmp.delete()
        // Clearing also drops cached misses, so names that had no pack icon are looked up again.
        synchronized(cache) { cache.clear() }
        listeners.forEach { it() }
        return generalCount
    }

    /**
     * dir keeps its value, so later lookups find no files and fall back to built-ins.
     */
    fun remove(ctx: Context) {
        File(ctx.filesDir, "iconpack").deleteRecursively()
        synchronized(cache) { cache.clear() }
        listeners.forEach { it() }
    }

    // Colored rounded badge w/ abbreviation (fallback)
    class Badge(private val label: String, private val color: Int, private val plain: Boolean = false) : Drawable() {
        private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        private var fade = 255
        private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }

        override fun draw(c: Canvas) {
            val b = bounds
            val r = RectF(b)
            val s = minOf(r.width(), r.height())
            // This centres a square and trims 6% of its side at each edge; bounds of 40 by 32 give
            // s 32, insets of 5.92 and 1.92, and a square 28.16 wide.
            r.inset((r.width() - s) / 2f + s * 0.06f, (r.height() - s) / 2f + s * 0.06f)
            // Plain badges draw no background and take the theme text colour instead of white.
            if (!plain) { bg.color = color; bg.alpha = (color ushr 24) * fade / 255; c.drawRoundRect(r, s * 0.2f, s * 0.2f, bg) }
            tp.color = if (plain) Ui.TEXT else 0xFFFFFFFF.toInt()
            tp.alpha = (tp.color ushr 24) * fade / 255
            // A single character is drawn larger, at 0.6 of the side against 0.42.
            tp.textSize = (if (label.length > 1) s * 0.42f else s * 0.6f)
            // Subtracting half of ascent plus descent moves the baseline so the glyphs sit
            // vertically centred.
            c.drawText(label, r.centerX(), r.centerY() - (tp.descent() + tp.ascent()) / 2f, tp)
        }

        /**
         * Kept for draw, which scales both paints' alpha by it, so the background and text fade together.
         */
        override fun setAlpha(a: Int) { fade = a }
        override fun setColorFilter(f: ColorFilter?) {}
        @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth() = 32
        override fun getIntrinsicHeight() = 32
    }
}
