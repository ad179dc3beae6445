/*
 * A custom View that draws GUI instance trees over the viewport. These are the player's PlayerGui
 * while playing, the StarterGui templates while editing, plus CoreGui, billboards and edit-mode
 * plugin widgets. Each onDraw pass runs under the studio lock and fills fresh hit, scroll, pick
 * and edit-box lists, then swaps them in at the end. editBox and handleAt therefore always answer
 * from the last finished pass. Text layouts and fitted text sizes are cached by key. renderSurface
 * reuses the same drawing path to render into a bitmap, saving and restoring the pass state around
 * it.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.ImageLoader
import java.util.IdentityHashMap
import kotlin.math.abs

/** One renderer for every GUI surface: in-game ScreenGuis, CoreGui and the edit-mode plugin
 * widgets. */
class GuiOverlay(ctx: Context, private val studio: Studio) : View(ctx) {

    companion object {
        const val BUTTON = 0
        const val TEXTBOX = 1
        const val SINK = 2
        const val CORE_MENU = 3
        const val WIDGET_CLOSE = 4
        /**
         * Top-bar height in dp, which onDraw multiplies by density: at density 2.0 the inset is
         * 116 px. It is also the starting value of absInset.
         */
        const val TOPBAR_INSET = 58f
    }

    /** Editing geometry of a drawn GUI: its rect, the area it was laid out in and the scale used. */
    class EditBox(val rect: RectF, val area: RectF, val scale: Float, val inLayout: Boolean)

    /**
     * Shared paints reused by every draw call, so each caller sets color, width and shader before
     * drawing; the selection code clears the shader for this reason.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Last pointer position. */
    var lastPointer: Vector3? = null
    /** The first selected GuiObject while editing; null during play. Assignments are ignored. */
    var selectedGui: Instance? get() = if (studio.isPlaying) null else studio.selection.firstOrNull { it.isA("GuiObject") }
        set(_) { }
    private val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Converts dp values to pixels, for example the handle size, stroke widths and the handle hit
     * tolerance.
     */
    private val density = resources.displayMetrics.density

    /** Hit-test results of the last finished pass, and the ones the current pass is building. */
    private var hits = ArrayList<Hit>()
    private var scrolls = ArrayList<Scroll>()
    private var picks = ArrayList<Pair<Instance, RectF>>()
    private var newHits = ArrayList<Hit>()
    private var newScrolls = ArrayList<Scroll>()
    private var newPicks = ArrayList<Pair<Instance, RectF>>()
    /**
     * Edit boxes keyed by instance identity; only onDraw replaces newBoxes, and it publishes them
     * together with the hit lists.
     */
    private var boxes = IdentityHashMap<Instance, EditBox>()
    private var newBoxes = IdentityHashMap<Instance, EditBox>()

    /** Alignment guide lines as [x1, y1, x2, y2]. */
    @Volatile var guides: List<FloatArray> = emptyList()
    private var billboards: List<Instance> = emptyList()

    /**
     * The listener is registered once per GuiOverlay, and postInvalidate lets the image loader
     * trigger a redraw from any thread.
     */
    init {
        // Redraw once a requested image has loaded.
        ImageLoader.listeners.add { postInvalidate() }
    }

    /** The GUI currently held down by the pointer. */
    var pressed: Instance? = null
    /** Lua runtime of the GUI currently being drawn. */
    private var luaRuntime: LuaRuntime? = null
    /**
     * Written after the lock is released, and true when this pass drew anything: billboards, a
     * ScreenGui root, plugin widgets, a selection outline, or any play session at all.
     */
    @Volatile var hasContent = false
    var onCoreMenu: ((Float, Float) -> Unit)? = null
    private var absRounds = 0
    private var absUnit = 0f
    private var billboardScan = 0L

    /** Wrap [text] as styled text when [rich]; otherwise return it as is. */
    private fun content(text: String, rich: Boolean): CharSequence = if (rich) RichText.parse(text) else text

    /** Text-layout cache, keyed by everything that affects the layout. */
    private val layouts = object : LinkedHashMap<TKey, StaticLayout>() {}

    /**
     * getOrPut builds a layout only on a cache miss, giving each entry its own TextPaint so later
     * changes to shared paints cannot affect it; width is clamped to at least 1 for the builder.
     */
    private fun layoutFor(k: TKey): StaticLayout = layouts.getOrPut(k) {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = k.tf; textSize = k.size; isFakeBoldText = k.bold
        }
        var cs: CharSequence = content(k.text, k.rich)
        if (k.truncate) cs = TextUtils.ellipsize(cs, p, k.width.toFloat(), TextUtils.TruncateAt.END)
        StaticLayout.Builder.obtain(cs, 0, cs.length, p, k.width.coerceAtLeast(1))
            .setAlignment(k.align).setIncludePad(false).setLineSpacing(0f, k.lineHeight).build()
    }

    /** Cache of fitted text sizes for scaled labels. */
    private val scaledSizes = object : LinkedHashMap<SKey, Float>() {}

    /**
     * Changed only while renderSurface runs, which sets it to 0 and restores it afterwards.
     */
    private var absInset = TOPBAR_INSET
    /**
     * Drained by fireAbsChanges at the end of each onDraw pass, while the lock is still held.
     */
    private val absChanged = ArrayList<Pair<Instance, String>>()
    private val pressExtras = IdentityHashMap<Hit, List<Hit>>()

    /** Largest text size in [k].min..[k].max (at least 1) at which every word fits the width and
     * the wrapped text fits the height, found by bisection. */
    private fun scaledSize(k: SKey): Float = scaledSizes.getOrPut(k) {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = k.tf; isFakeBoldText = k.bold
        }
        val cs = content(k.text, k.rich)
        val plain = cs.toString()
        // Words are split on whitespace so each one can be checked against the width on its own.
        val words = plain.split(Regex("\\s+")).filter { it.isNotEmpty() }
        var lo = k.min.coerceAtLeast(1f)
        var hi = k.max.coerceAtLeast(lo)
        // If the maximum size already fits it is returned directly, with no search.
        if (!scaledSizeFits(p, words, cs, k, hi)) {
            // Twelve halvings shrink the range by 4096: from min 8 to max 48 the final step is
            // about 0.01. lo only ever moves to a size that fits, and if min itself fails, min is
            // returned unchanged.
            repeat(12) {
                val mid = (lo + hi) * 0.5f
                if (scaledSizeFits(p, words, cs, k, mid)) lo = mid else hi = mid
            }
            hi = lo
        }
        hi
    }

    /**
     * Sets p.textSize as a side effect. It fails when any single word is wider than k.w, so no
     * word is ever broken mid-word, and it then requires the wrapped layout height to be at most
     * k.h.
     */
    private fun scaledSizeFits(
        p: TextPaint, words: List<String>, cs: CharSequence, k: SKey, s: Float
    ): Boolean {
        p.textSize = s
        if (words.any { p.measureText(it) > k.w }) return false
        val layout = StaticLayout.Builder.obtain(cs, 0, cs.length, p, k.w.coerceAtLeast(1))
            .setIncludePad(false).setLineSpacing(0f, k.lineHeight).build()
        return layout.height <= k.h
    }

    /** Render [gui]'s children into [bmp], mapping a [cw]×[ch] canvas onto the bitmap. */
    fun renderSurface(gui: Instance, cw: Float, ch: Float, bmp: Bitmap) {
        bmp.eraseColor(Color.TRANSPARENT)
        // Maps surface units onto pixels: a 400×200 surface on an 800×400 bitmap is scaled by 2.
        val c = Canvas(bmp); c.scale(bmp.width / cw, bmp.height / ch)
        // Draw into scratch hit lists and surface-local units, then restore the viewport's state.
        val sh = newHits; val ss = newScrolls; val sp = newPicks; val sr = luaRuntime
        newHits = ArrayList(); newScrolls = ArrayList(); newPicks = ArrayList()
        val area = RectF(0f, 0f, cw, ch)
        // A unit of 1 and no top inset keep positions in surface coordinates.
        val su = absUnit; val si = absInset; absUnit = 1f; absInset = 0f
        // The finally block restores the viewport's lists, runtime and units even when drawing
        // throws, so the next onDraw publishes only its own results.
        try { drawChildren(c, gui, area, 1f / density, area) }
        finally { newHits = sh; newScrolls = ss; newPicks = sp; luaRuntime = sr
            absUnit = su; absInset = si }
    }

    override fun onDraw(canvas: Canvas) {
        var drew = false
        // The tree is read under the studio lock for the whole pass.
        synchronized(studio.lock) {
        // Each pass builds fresh hit, scroll, pick and edit-box lists, published when it ends.
        newHits = ArrayList(); newScrolls = ArrayList(); newPicks = ArrayList()
        newBoxes = IdentityHashMap()
        val fullW = width.toFloat(); val fullH = height.toFloat()
        val play = studio.play
        val dm = studio.model
        // While playing, draw the local player's PlayerGui; while editing, the StarterGui templates.
        val guis: List<Instance> = if (play != null) {
            val player = play.player
            if (player != null) player.findFirstChild("PlayerGui")?.children ?: emptyList()
            else emptyList()
        } else dm.findService("StarterGui")?.children ?: emptyList()
        // While editing, the edit runtime is used; while playing, the play runtime, falling back
        // to the edit runtime when that is null.
        val rt = if (play == null) studio.editRuntime else play.rt ?: studio.editRuntime
        luaRuntime = rt

        val topBarInset = TOPBAR_INSET * density
        // Billboards are drawn first, so every ScreenGui is painted over them.
        drew = drawBillboards(canvas, play != null) || drew

        // Enabled ScreenGuis: the game's first, then CoreGui's, each group sorted by DisplayOrder.
        val coreGuis = dm.findService("CoreGui")?.children ?: emptyList()
        // sortedBy is stable, so roots with equal DisplayOrder keep their child order, and a
        // missing or non-numeric order counts as 0. Later roots paint on top, which puts CoreGui
        // above the game's GUIs.
        val screenRoots = (
            guis.filter { it.className == "ScreenGui" && it["Enabled"] != false }
                .sortedBy { (it["DisplayOrder"] as? Number)?.toInt() ?: 0 } +
            coreGuis.filter { it.className == "ScreenGui" && it["Enabled"] != false }
                .sortedBy { (it["DisplayOrder"] as? Number)?.toInt() ?: 0 }
        )
        for (root in screenRoots) {
            drew = true
            val si = (root["ScreenInsets"] as? EnumValue)?.value
            val coreRoot = root.parent?.className == "CoreGui"
            // Roots start below the top bar unless they ignore the inset, their ScreenInsets is 0 or 1,
            // or they are CoreGui roots drawn while editing.
            val usesImmersiveInset = root["IgnoreGuiInset"] != true && si != 0 && si != 1 && (!coreRoot || play != null)
            // Example: at density 2 an inset root starts at y = 116 and spans the full width.
            val sg = RectF(0f, if (usesImmersiveInset) topBarInset else 0f, fullW, fullH)
            val pluginCore = coreRoot && play == null
            if (pluginCore) usePluginUnits() else useGameUnits()
            setAbs(root, sg)
            // Kept so the edit-runtime swap below affects only this root.
            val prevRt = luaRuntime
            if (pluginCore) {
                // CoreGui drawn while editing runs on the edit runtime.
                luaRuntime = studio.editRuntime
            }
            drawChildren(
                canvas, root, sg,
                if (pluginCore) pluginScale(fullH) else 1f,
                RectF(0f, 0f, fullW, fullH)
            )
            luaRuntime = prevRt
        }
        // Resets the units after the loop so the drawing that follows never inherits plugin units
        // from the last root.
        useGameUnits()

        if (play != null) drew = true
        // Plugin widgets are drawn only while editing.
        if (play == null) drew = drawPluginWidgets(canvas, fullW, fullH) || drew

        // Selection outline and the 8 resize handles of the selected GUI.
        selectedGui?.let { row ->
            newPicks.firstOrNull { it.first === row }?.second?.let { screen ->
                stroke.color = 0xFF19A6FF.toInt(); stroke.strokeWidth = 2f * density; stroke.shader = null
                canvas.drawRect(screen, stroke)
                // Each handle is an 8×8 dp white square with the blue outline, centred on the
                // handle point.
                for (h in handlePoints(screen)) {
                    fill.shader = null
                    fill.color = Color.WHITE
                    canvas.drawRect(
                        h[0] - 4 * density,
                        h[1] - 4 * density,
                        h[0] + 4 * density,
                        h[1] + 4 * density,
                        fill
                    )
                    canvas.drawRect(
                        h[0] - 4 * density,
                        h[1] - 4 * density,
                        h[0] + 4 * density,
                        h[1] + 4 * density,
                        stroke
                    )
                }
                drew = true
            }
        }
        // Alignment guides.
        val guides = this.guides
        if (guides.isNotEmpty()) {
            stroke.color = 0xFFFF3D9A.toInt(); stroke.strokeWidth = 1.5f * density
            stroke.shader = null
            for (gv in guides) canvas.drawLine(gv[0], gv[1], gv[2], gv[3], stroke)
        }

        // Publishing all four lists together means queries never mix results from two passes.
        hits = newHits; scrolls = newScrolls; picks = newPicks; boxes = newBoxes
        fireAbsChanges()
        }
        hasContent = drew
    }

    /**
     * Order, which handleAt returns as the index: 0 top-left, 1 top, 2 top-right, 3 right, 4
     * bottom-right, 5 bottom, 6 bottom-left, 7 left.
     */
    fun handlePoints(r: RectF): List<FloatArray> =
        listOf(
            floatArrayOf(r.left, r.top), floatArrayOf(r.centerX(), r.top),
            floatArrayOf(r.right, r.top), floatArrayOf(r.right, r.centerY()),
            floatArrayOf(r.right, r.bottom), floatArrayOf(r.centerX(), r.bottom),
            floatArrayOf(r.left, r.bottom), floatArrayOf(r.left, r.centerY()),
        )

    /**
     * Answers from the last finished pass, and is null for an instance that pass did not record.
     */
    fun editBox(i: Instance): EditBox? = boxes[i]

    /** Index of the handle of [i] under ([x], [y]), -1 for its body, or null if neither is hit. */
    fun handleAt(i: Instance, x: Float, y: Float): Int? =
        boxes[i]?.let { box ->
            val tolerance = 16f * density
            // The tolerance is 16 dp, so 32 px at density 2. When handles of a small box overlap,
            // the lowest index wins. Otherwise -1 is returned only inside the rect of an instance
            // that is not see-through.
            handlePoints(box.rect).indexOfFirst {
                abs(it[0] - x) <= tolerance && abs(it[1] - y) <= tolerance
            }.takeIf { it >= 0 } ?: (-1).takeIf { box.rect.contains(x, y) && !seeThrough(i) }
        }

    /**
     * rt is the runtime that was active when the GUI was drawn.
     */
    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)
    class Scroll(val inst: Instance, val rect: RectF, val maxX: Float, val maxY: Float, val unit: Float)

}
