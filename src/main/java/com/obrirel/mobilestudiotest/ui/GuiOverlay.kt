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

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.ImageLoader
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/** One renderer for every GUI surface: in-game ScreenGuis, CoreGui and the edit-mode plugin
 * widgets. It draws the GUI overlay and records the hit targets of what it draws, routes touches
 * on drawn GUI objects to their Lua input events, and hit-tests GUI objects and drives their
 * input. */
class GuiOverlay @JvmOverloads constructor(
    ctx: Context, private val studio: Studio, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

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

    /**
     * Editing geometry of a drawn GUI: its rect, the area it was laid out in and the scale used.
     * rect is the element's screen rect and area is the parent area it is positioned in; scale
     * times density gives pixels per offset unit; inLayout makes dragTo refuse plain moves.
     */
    class EditBox(val rect: RectF, val area: RectF, val scale: Float, val inLayout: Boolean)

    /**
     * Shared paints reused by every draw call, so each caller sets color, width and shader before
     * drawing; the selection code clears the shader for this reason.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Last pointer position in gui pixels; the next Change input's Delta is
     *  measured from it. */
    var lastPointer: Vector3? = null
    /** The first selected GuiObject while editing; null during play. Assignments are ignored. */
    var selectedGui: Instance? get() = if (studio.isPlaying) null else studio.selection.firstOrNull { it.isA("GuiObject") }
        set(_) { }
    /**
     * Shared by drawImage and drawSliced. drawImage sets alpha and colorFilter on every call and
     * clears the shader after tiling, so one image's settings never carry over to the next.
     */
    private val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared by every text measurement in sizeOf, which sets its typeface and size before
     * measuring so settings from an earlier node never carry over.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Pixels per dp. Converts dp values to pixels, for example the handle size, stroke widths,
     * the handle hit tolerance, snap tolerances and the fixed offsets of plugin panels; every
     * drawn size and GUI-unit conversion is multiplied by it. Offsets, text sizes and slice
     * borders become pixels as offset × density × the node scale, so they keep their physical
     * size across screens. guiPoint divides by it: density 2 turns x = 300px into 150 before any
     * edit scale.
     */
    private val density = resources.displayMetrics.density

    /**
     * Hit-test results of the last finished pass (read by the viewport), and the ones the current
     * pass is building. hits is ordered bottom to top, so searches walk it reversed to find the
     * topmost entry first; order matters: buttonAt takes the last rectangle that contains the
     * point.
     */
    var hits = ArrayList<Hit>()
        private set
    private var scrolls = ArrayList<Scroll>()
    /**
     * Objects paired with their screen rectangles in draw order; pick walks the list backwards, so
     * later entries count as on top.
     */
    var picks = ArrayList<Pair<Instance, RectF>>()
        private set
    /**
     * Filled during drawing; plugin close buttons are recorded with kind 4 and the panel's own
     * runtime.
     */
    private var newHits = ArrayList<Hit>()
    private var newScrolls = ArrayList<Scroll>()
    private var newPicks = ArrayList<Pair<Instance, RectF>>()
    /**
     * Edit boxes keyed by instance identity; only onDraw publishes newBoxes, together with the hit
     * lists. Keys are compared by reference, so two instances are never
     * merged just because equals returns true.
     */
    private var boxes = IdentityHashMap<Instance, EditBox>()
    private var newBoxes = IdentityHashMap<Instance, EditBox>()

    /**
     * Alignment guide lines as [x1, y1, x2, y2]. Volatile, so a list replaced in dragTo or endDrag
     * becomes visible across threads without locking.
     */
    @Volatile var guides: List<FloatArray> = emptyList()
    private var billboards: List<Instance> = emptyList()

    /**
     * The listener is registered while the view is attached, and postInvalidate lets the image
     * loader trigger a redraw from any thread.
     */
    // Redraw once a requested image has loaded.
    private val imageListener: (String) -> Unit = { postInvalidate() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ImageLoader.listeners.add(imageListener)
    }

    override fun onDetachedFromWindow() {
        ImageLoader.listeners.remove(imageListener)
        super.onDetachedFromWindow()
    }

    /**
     * The GUI currently held down by the pointer. When this is the instance being drawn, and its
     * AutoButtonColor is not false, a dark overlay is drawn over its background.
     */
    var pressed: Instance? = null
    /**
     * Lua runtime of the GUI currently being drawn, attached to every Hit recorded; may be null.
     * drawPluginWidgets swaps in each panel's runtime and puts the previous value back after that
     * panel.
     */
    private var rt: LuaRuntime? = null
    /**
     * Written after the lock is released, and true when this pass drew anything: billboards, a
     * ScreenGui root, plugin widgets, a selection outline, or any play session at all.
     */
    @Volatile var hasContent = false
    /** Called with the tap point when a core menu hit (kind 3) is clicked. */
    var onCoreMenu: ((x: Float, y: Float) -> Unit)? = null
    private var absRounds = 0
    // GUI unit conversion: plugin mode uses density scaled by the edit GUI scale;
    // game mode uses density and subtracts a top inset from Y.
    private var absUnit = 0f
    /**
     * Time in ms of the last billboard rescan; starting at 0 forces a scan on the first draw.
     */
    private var billboardScan = 0L

    /** Wrap [text] as styled text when [rich]; otherwise return it as is. */
    private fun content(text: String, rich: Boolean): CharSequence = if (rich) RichText.parse(text) else text

    /** Text-layout cache, keyed by everything that affects the layout; it keeps the 500 most recently used. */
    private val layouts = LayoutCache()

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

    /** Cache of fitted text sizes for scaled labels; it keeps the 400 most recently used. */
    private val scaledSizes = ScaledSizeCache()

    /**
     * Top inset subtracted from every Y value in setAbs: TOPBAR_INSET in game units, 0 in plugin
     * units. renderSurface sets it to 0 and restores it afterwards.
     */
    private var absInset = TOPBAR_INSET
    /**
     * Abs* property changes accumulated while laying out; fired by fireAbsChanges. Drained by
     * fireAbsChanges at the end of each onDraw pass, while the lock is still held.
     */
    private val absChanged = ArrayList<Pair<Instance, String>>()
    /** Per-press overlapping plugin frames that also got InputBegan; they get
     *  their InputEnded when the press is released. */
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
        val sh = newHits; val ss = newScrolls; val sp = newPicks; val sr = rt; val sb = newBoxes
        newHits = ArrayList(); newScrolls = ArrayList(); newPicks = ArrayList(); newBoxes = IdentityHashMap()
        val area = RectF(0f, 0f, cw, ch)
        // A unit of 1 and no top inset keep positions in surface coordinates.
        val su = absUnit; val si = absInset; absUnit = 1f; absInset = 0f
        // The finally block restores the viewport's lists, runtime and units even when drawing
        // throws, so the next onDraw publishes only its own results.
        try { drawChildren(c, gui, area, 1f / density, area) }
        finally { newHits = sh; newScrolls = ss; newPicks = sp; rt = sr; newBoxes = sb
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
        rt = if (play == null) studio.editRuntime else play.rt ?: studio.editRuntime

        val topBarInset = TOPBAR_INSET * density
        // Billboards are drawn first, so every ScreenGui is painted over them.
        drew = drawBillboards(canvas, play != null) || drew

        // Enabled ScreenGuis: the game's first, then CoreGui's, each group sorted by DisplayOrder.
        val coreGuis = dm.findService("CoreGui")?.children ?: emptyList()
        // sortedWith is stable, so roots with equal DisplayOrder keep their child order, and a
        // missing or non-numeric order counts as 0. Later roots paint on top, which puts CoreGui
        // above the game's GUIs.
        val screenRoots = (
            guis.filter { it.className == "ScreenGui" && it["Enabled"] != false }
                .sortedWith(OnDrawDisplayOrderComparatorA()) +
            coreGuis.filter { it.className == "ScreenGui" && it["Enabled"] != false }
                .sortedWith(OnDrawDisplayOrderComparatorA())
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
            val prevRt = rt
            if (pluginCore) {
                // CoreGui drawn while editing runs on the edit runtime.
                rt = studio.editRuntime
            }
            drawChildren(
                canvas, root, sg,
                if (pluginCore) pluginScale(fullH) else 1f,
                RectF(0f, 0f, fullW, fullH)
            )
            rt = prevRt
        }
        // Resets the units after the loop so the drawing that follows never inherits plugin units
        // from the last root.
        useGameUnits()

        // In play the top bar with the in-game menu button is drawn over every ScreenGui.
        if (play != null) { drawTopBar(canvas); drew = true }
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

    /*
     * A custom View that paints a GUI overlay, records clickable hit targets, and lets the user move
     * or resize GUI elements by dragging. Dragging writes the result back to the element's Size and
     * Position as UDim2 values, after optional snapping to sibling or parent guides and to a grid.
     * Call beginDrag once, then dragTo with each cumulative offset, then endDrag; the whole drag is one
     * undo step, opened by beginDrag and closed by endDrag. Layout code converts
     * pixel rects into Abs* values and queues change events, which fireAbsChanges sends to the edit
     * and play runtimes. The boxes map and all element property writes are accessed under studio.lock.
     */

    /** True when nothing about this element is visibly painted: it is hidden, or its background,
     *  text, image and enabled strokes are all fully transparent or empty. */
    fun seeThrough(c: Instance): Boolean {
        if (c["Visible"] == false) return true
        // A transparency of 0.999 or more counts as fully invisible, which absorbs float rounding
        // just below 1.
        if (num(c, "BackgroundTransparency", 0f) < 0.999f) return false
        if (c.isA("TextLabel") || c.isA("TextButton") || c.className == "TextBox") {
            val text = c["Text"] as? String ?: ""
            if (text.isNotBlank() && num(c, "TextTransparency", 0f) < 0.999f) return false
        }
        if (c.className == "ImageLabel" || c.className == "ImageButton") {
            val img = c["Image"]?.toString() ?: ""
            if (img.isNotBlank() && num(c, "ImageTransparency", 0f) < 0.999f) return false
        }
        // The last painted source checked is an enabled, non-transparent UIStroke child; if none
        // exists, the element draws nothing.
        return c.children.none {
            it.className == "UIStroke" && it["Enabled"] != false && num(it, "Transparency", 0f) < 0.999f
        }
    }

    /**
     * Returns null if the element has no EditBox in boxes; otherwise opens the drag's undo step. The
     * rects are copied so the drag's starting geometry stays fixed, and the unit becomes density
     * times the box scale.
     */
    fun beginDrag(i: Instance, handle: Int): DragState? {
        synchronized(studio.lock) {
            val hit = boxes[i] ?: return null
            studio.undo.begin(if (handle == -1) "Move" else "Resize")
            return DragState(i, handle, RectF(hit.rect), RectF(hit.area),
                density * hit.scale, udim(i["Position"]), udim(i["Size"]),
                i["AnchorPoint"] as? Vector2 ?: Vector2(0f, 0f), hit.inLayout)
        }
    }

    /**
     * Every call starts again from s.start, so dx and dy are the total offset since the drag
     * began. Handle -1 moves the box; handles 0 to 7 move the left, top, right and bottom edges as
     * listed below.
     */
    fun dragTo(s: DragState, dx: Float, dy: Float) {
        if (s.handle == -1 && s.inLayout) return // layout-driven — can't drag in place
        var l = s.start.left; var t = s.start.top; var r = s.start.right; var b = s.start.bottom
        val h = s.handle
        if (h == -1) { l += dx; r += dx; t += dy; b += dy }
        else {
            if (h == 0 || h == 6 || h == 7) l += dx
            if (h == 2 || h == 3 || h == 4) r += dx
            if (h == 0 || h == 1 || h == 2) t += dy
            if (h == 4 || h == 5 || h == 6) b += dy
            // Keeps at least 1px of size by clamping the edge being dragged; for example, with
            // right at 100, dragging left to 120 leaves left at 99.
            if (r - l < 1f) { if (h == 0 || h == 6 || h == 7) l = r - 1f else r = l + 1f }
            if (b - t < 1f) { if (h == 0 || h == 1 || h == 2) t = b - 1f else b = t + 1f }
        }
        val gl = ArrayList<FloatArray>()
        val area = s.area
        // resize drags every axis it touches (corners move both)
        val movesX = h == -1 || h == 0 || h == 2 || h == 3 || h == 4 || h == 6 || h == 7
        val movesY = h == -1 || h == 0 || h == 1 || h == 2 || h == 4 || h == 5 || h == 6

        // --- smart guides: snap to sibling frames + the parent area's edges and center ---
        var snappedX = false; var snappedY = false
        if (Settings.guiSmartGuides) {
            synchronized(studio.lock) {
                // Snap candidates are the parent area's edges and center, plus the edges and
                // centers of siblings (same parent, not the element itself) recorded in boxes.
                val xL = arrayListOf(area.left, area.centerX(), area.right)
                val yL = arrayListOf(area.top, area.centerY(), area.bottom)
                for ((inst, hit) in boxes) {
                    if (inst === s.inst || inst.parent !== s.inst.parent) continue
                    val rct = hit.rect
                    xL.add(rct.left); xL.add(rct.centerX()); xL.add(rct.right)
                    yL.add(rct.top); yL.add(rct.centerY()); yL.add(rct.bottom)
                }
                // Snapping only happens within 6dp.
                val tol = density * 6f
                if (movesX) {
                    // A move tests left, center and right against the candidates; a resize tests
                    // only the edge being dragged.
                    val edges = when (h) {
                        -1 -> listOf(l, (l + r) / 2f, r); 0, 6, 7 -> listOf(l); else -> listOf(r)
                    }
                    bestSnap(tol, edges, xL)?.let { (delta, line) ->
                        when (h) { -1 -> { l += delta; r += delta }; 0, 6, 7 -> l += delta; else -> r += delta }
                        // A guide is stored as x1, y1, x2, y2 and spans the full parent area.
                        gl.add(floatArrayOf(line, area.top, line, area.bottom)); snappedX = true
                    }
                }
                if (movesY) {
                    val edges = when (h) {
                        -1 -> listOf(t, (t + b) / 2f, b); 0, 1, 2 -> listOf(t); else -> listOf(b)
                    }
                    bestSnap(tol, edges, yL)?.let { (delta, line) ->
                        when (h) { -1 -> { t += delta; b += delta }; 0, 1, 2 -> t += delta; else -> b += delta }
                        gl.add(floatArrayOf(area.left, line, area.right, line)); snappedY = true
                    }
                }
            }
        }
        // --- classic grid snap (skipped where guides just locked) ---
        val grid = Settings.guiGrid
        if (grid > 0) {
            // The grid setting is in GUI units, so it is converted to pixels using the drag unit.
            val g = grid * s.unit
            if (movesX && !snappedX) when (h) {
                -1 -> { val nl = snapValue(g, l, area.left); r += nl - l; l = nl }
                0, 6, 7 -> l = snapValue(g, l, area.left)
                else -> r = snapValue(g, r, area.left)
            }
            if (movesY && !snappedY) when (h) {
                -1 -> { val nt = snapValue(g, t, area.top); b += nt - t; t = nt }
                0, 1, 2 -> t = snapValue(g, t, area.top)
                else -> b = snapValue(g, b, area.top)
            }
        }
        // Replaced on every call, so an empty list clears old lines when nothing snapped.
        guides = gl

        val w = r - l; val hh = b - t
        val aw = area.width(); val ah = area.height(); val u = s.unit
        synchronized(studio.lock) {
            if (h != -1) {
                // Keeps the scale parts and solves for the offsets. With w 300, xs 0.5, aw 400 and
                // u 2, the offset is (300 - 200) / 2 = 50.
                val size = UDim2(s.size.xs, Math.round((w - s.size.xs * aw) / u),
                    s.size.ys, Math.round((hh - s.size.ys * ah) / u))
                // Writes only on a real change to avoid setting a property to the same value
                // again.
                if (size != s.inst["Size"]) studio.setProp(s.inst, "Size", size)
            }
            // Position is left alone for layout-driven elements, but their Size can still be
            // resized.
            if (!s.inLayout) {
                // pos + anchor*size = desired position of the anchor point, in parent-area space
                val pos = UDim2(s.pos.xs, Math.round((l + s.anchor.x * w - area.left - s.pos.xs * aw) / u),
                    s.pos.ys, Math.round((t + s.anchor.y * hh - area.top - s.pos.ys * ah) / u))
                if (pos != s.inst["Position"]) studio.setProp(s.inst, "Position", pos)
            }
        }
        // postInvalidate may be called from a non-UI thread, unlike invalidate.
        postInvalidate()
    }

    /** Closest edge→candidate alignment within `tol`. Returns (delta, lineScreenCoord). */
    private fun bestSnap(tol: Float, edges: List<Float>, cands: List<Float>): Pair<Float, Float>? {
        // Takes the pair with the smallest gap strictly below tol; on a tie the first pair found
        // wins. With tol 12, edge 100 and candidates 95 and 110, it returns (-5, 95).
        var best = tol; var bestDelta = 0f; var bestLine = 0f; var found = false
        for (e in edges) for (c in cands) {
            val d = c - e
            if (abs(d) < best) { best = abs(d); bestDelta = d; bestLine = c; found = true }
        }
        return if (found) bestDelta to bestLine else null
    }

    /**
     * Rounds the distance from origin to the nearest multiple of g: with g 16, v 41 and origin 10,
     * 31/16 rounds to 2, giving 42.
     */
    private fun snapValue(g: Float, v: Float, origin: Float) =
        Math.round((v - origin) / g) * g + origin

    /**
     * Clearing guides here removes any snap lines left from the last dragTo; the commit closes the
     * drag's undo step.
     */
    fun endDrag() { guides = emptyList(); studio.undo.commit(); postInvalidate() }

    private fun useGameUnits() {
        absUnit = density
        // In game mode this inset is subtracted from every Y value in setAbs.
        absInset = TOPBAR_INSET
    }

    private fun usePluginUnits() {
        // The edit GUI scale enlarges the unit, and no inset is applied.
        absUnit = density * studio.editGuiScale()
        absInset = 0f
    }

    /**
     * Converts a pixel rect to GUI units, falling back to game units if no mode was chosen. With u
     * 2 and inset 58, a top of 200 gives Y 42.
     */
    private fun setAbs(c: Instance, r: RectF) {
        if (absUnit <= 0f) useGameUnits()
        val u = absUnit
        val x = r.left / u
        val y = r.top / u - absInset
        val w = r.width() / u
        val h = r.height() / u
        // The new values are always stored, but events are queued only for changes over 0.25
        // units, so tiny jitter fires nothing.
        val sizeChanged = abs(c.absW - w) > 0.25f || abs(c.absH - h) > 0.25f
        val posChanged = abs(c.absX - x) > 0.25f || abs(c.absY - y) > 0.25f
        c.absX = x; c.absY = y; c.absW = w; c.absH = h
        if (sizeChanged) absChanged.add(c to "AbsoluteSize")
        if (posChanged) absChanged.add(c to "AbsolutePosition")
    }

    /**
     * Same threshold as setAbs, but without an inset, and it queues AbsoluteContentSize for the
     * layout element.
     */
    private fun setContentSize(layout: Instance, wPx: Float, hPx: Float) {
        if (absUnit <= 0f) useGameUnits()
        val w = wPx / absUnit
        val h = hPx / absUnit
        if (abs(layout.absW - w) > 0.25f || abs(layout.absH - h) > 0.25f) {
            absChanged.add(layout to "AbsoluteContentSize")
        }
        layout.absW = w
        layout.absH = h
    }

    // Fires the accumulated Abs* changes on the edit and play runtimes; redraws for at most 30 rounds in a row.
    private fun fireAbsChanges() {
        if (absChanged.isEmpty()) { absRounds = 0; return }
        // Copies the queue and then clears it, so anything queued while firing goes into the next
        // batch.
        val list = ArrayList(absChanged)
        absChanged.clear()
        // distinct stops events from firing twice when the play runtime is the edit runtime.
        val runtimes = listOfNotNull(studio.editRuntime, studio.play?.rt).distinct()
        for ((inst, prop) in list) {
            for (r in runtimes) {
                if (r.hasConn(inst, "Changed:$prop")) r.fire(inst, "Changed:$prop")
                // The generic Changed handler receives the property name as its argument.
                if (r.hasConn(inst, "Changed")) r.fire(inst, "Changed", *arrayOf<LuaValue>(LuaValue.valueOf(prop)))
            }
        }
        // Counts consecutive non-empty rounds, and an empty round resets the count, so handlers
        // that keep resizing cannot cause endless redraws.
        absRounds++
        if (absRounds <= 30) postInvalidate()
    }

    private fun drawTopBar(canvas: Canvas) {
        // Buttons have a 20dp radius and start 12dp from the left and 8dp from the top; the second
        // sits 8dp to the right of the first.
        val r = density * 20f
        val cx = density * 12f + r
        val cy = density * 8f + r
        // first button: rotated square outline with a dot, in a dark circle
        fill.shader = null
        fill.color = 0x8C000000.toInt()
        canvas.drawCircle(cx, cy, r, fill)
        stroke.color = Color.WHITE
        stroke.strokeWidth = density * 2.6f
        stroke.shader = null
        // save and restore limit the 15-degree rotation to the first icon.
        canvas.save()
        canvas.rotate(15f, cx, cy)
        val s = density * 8f
        canvas.drawRoundRect(cx - s, cy - s, cx + s, cy + s, density * 2f, density * 2f, stroke)
        fill.color = Color.WHITE
        canvas.drawRect(cx - density * 2.2f, cy - density * 2.2f, cx + density * 2.2f, cy + density * 2.2f, fill)
        canvas.restore()
        // Only the first button records a Hit, with studio.model, no runtime and kind 3.
        newHits.add(Hit(studio.model, RectF(cx - r, cy - r, cx + r, cy + r), null, 3))
        // second button: speech-bubble icon
        val cx2 = cx + 2f * r + density * 8f
        fill.color = 0x8C000000.toInt()
        canvas.drawCircle(cx2, cy, r, fill)
        fill.color = Color.WHITE
        canvas.drawRoundRect(cx2 - density * 9f, cy - density * 7f, cx2 + density * 9f, cy + density * 5f,
            density * 4f, density * 4f, fill)
        val tail = Path().apply {
            moveTo(cx2 - density * 4f, cy + density * 4f)
            lineTo(cx2 - density * 6f, cy + density * 10f)
            lineTo(cx2 + density * 1f, cy + density * 4f)
            close()
        }
        canvas.drawPath(tail, fill)
    }

    private fun pluginScale(viewH: Float): Float = studio.editGuiScale()

    /*
     * A custom Android View that paints GUI content over the studio scene. It draws floating plugin
     * panels stacked down the right edge, and BillboardGui elements anchored to 3D positions and
     * projected through the studio camera. Both paths hand a container's screen rectangle, a pixel
     * scale and a clip rectangle to drawChildren. They also append touchable rectangles to newHits.
     * The helpers at the end read typed properties with fallbacks and shrink or reshape layout boxes
     * by UIPadding and size-constraint children.
     */

    /**
     * Draw floating plugin panels over the studio scene. Each panel is
     * content-sized (its __w x __h attributes, in Roblox pixels, 300 by default) and
     * scaled with the viewport like a Roblox window. A panel's root Frame is laid out
     * against that content size at the panel's own origin. Returns whether any
     * panel rendered.
     */
    private fun drawPluginWidgets(canvas: Canvas, w: Float, h: Float): Boolean {
        var any = false
        // Panels stack downward: each one advances y by its content height plus 36dp, which is the
        // 24dp header and a 12dp gap.
        var y = 12f * density
        val ps = pluginScale(h)
        // The loop runs between usePluginUnits and useGameUnits, and the function's single exit at
        // the end keeps that pair balanced.
        usePluginUnits()
        for (pw in studio.pluginWidgets) {
            val wi = pw.inst
            // Only an explicit true shows a panel; a missing or non-boolean Enabled hides it.
            if (wi.get("Enabled") != true) continue
            any = true
            // Width is the attribute (300 by default) times ps, capped at 60% of the view width in
            // dp, then converted to px. With w=1080px, density 3 and ps 1, the cap is 216dp, so a
            // 300-wide panel becomes 648px.
            val ww = ((wi.attributes["__w"] as? Number)?.toFloat() ?: 300f)
                .let { it * ps }.coerceAtMost(w / density * 0.6f) * density
            val wh = ((wi.attributes["__h"] as? Number)?.toFloat() ?: 300f)
                .let { it * ps }.coerceAtMost(h / density * 0.8f) * density
            // Right-aligned with a 12dp margin; r also covers the 24dp header above the content.
            val x = w - ww - 12f * density
            val r = RectF(x, y, x + ww, y + wh + 24f * density)
            // fill is shared with other drawing, so its shader is reset before a flat colour is
            // used.
            fill.shader = null
            fill.color = 0xFF2E2E2E.toInt()
            canvas.drawRect(r, fill)
            fill.color = Ui.HEADER
            canvas.drawRect(x, y, x + ww, y + 24f * density, fill)
            textPaint.color = Ui.TEXT; textPaint.textSize = 13f * density
            textPaint.typeface = Typeface.DEFAULT; textPaint.shader = null
            canvas.drawText(wi.get("Title") as? String ?: wi.name, x + 8f * density, y + 17f * density, textPaint)
            // close X
            stroke.color = Ui.TEXT; stroke.strokeWidth = 1.6f * density; stroke.shader = null
            val cx = x + ww - 14f * density; val cy = y + 12f * density
            val k = 4.5f * density
            canvas.drawLine(cx - k, cy - k, cx + k, cy + k, stroke)
            canvas.drawLine(cx + k, cy - k, cx - k, cy + k, stroke)
            // The close target is the 28dp-wide right end of the header, larger than the drawn X
            // so it is easy to tap.
            newHits.add(Hit(wi, RectF(x + ww - 28f * density, y, x + ww, y + 24f * density), pw.rt, 4))
            // render plugin content, clipped to the panel, with its own origin
            val content = RectF(x, y + 24f * density, x + ww, y + 24f * density + wh)
            canvas.save(); canvas.clipRect(content)
            // Children of this panel must draw against the panel's runtime, not the overlay's.
            val prev = rt; rt = pw.rt
            // A copy is passed so the stored rectangle does not share state with content.
            setAbs(wi, RectF(content))
            drawChildren(canvas, wi, content, ps, content)
            rt = prev
            canvas.restore()
            y += wh + 36f * density
        }
        useGameUnits()
        return any
    }

    /**
     * Render BillboardGui children as 3D-anchored overlays. We collect billboards
     * from Workspace plus, in play mode, adorned ones under the player's PlayerGui
     * (rescanned at most every 500 ms); project each anchor through the camera,
     * cull by MaxDistance and depth, and draw the children with their
     * Size/StudsOffset/SizeOffset.
     * Z-order: draw far-before-near so closer ones land on top (painter's algorithm).
     * Returns whether any billboard was in view.
     */
    private fun drawBillboards(canvas: Canvas, playing: Boolean): Boolean {
        val now = System.currentTimeMillis()
        // Rescans are throttled to one per 500 ms; between scans the cached list may hold removed
        // or newly added instances.
        if (now - billboardScan > 500) {
            billboardScan = now
            val list = ArrayList<Instance>()
            studio.model.findService("Workspace")?.descendants()?.forEach { if (it.className == "BillboardGui") list.add(it) }
            // PlayerGui billboards are collected only while playing and only with an Instance
            // Adornee, whereas Workspace ones may fall back to their parent.
            if (playing) studio.play?.player?.findFirstChild("PlayerGui")?.descendants()
                ?.forEach { if (it.className == "BillboardGui" && it.get("Adornee") is Instance) list.add(it) }
            billboards = list
        }
        if (billboards.isEmpty()) return false

        val v = studio.view; val cam = studio.camera
        val halfFov = Math.tan(Math.toRadians(cam.fov.toDouble() / 2)).toFloat()
        val items = ArrayList<Triple<Instance, FloatArray, Float>>() // billboard, projected point, distance
        for (bb in billboards) {
            // Skips billboards removed from the tree since the last scan.
            if (bb.parent == null) continue
            // Only an explicit false disables; a missing Enabled counts as on.
            if (bb.get("Enabled") == false) continue
            // anchor world position
            val adornee = bb.get("Adornee") as? Instance ?: bb.parent
            val anchor: Vector3 = when {
                adornee == null -> null
                adornee.isA("BasePart") -> {
                    // For a part, ExtentsOffset is rotated by the part's rotation, so it is
                    // measured along the part's own axes.
                    val bb0 = PartData.cframe(adornee)
                    val off = (bb.get("ExtentsOffset") as? Vector3)
                        ?: Vector3.ZERO
                    bb0.position.plus(bb0.rotationOnly().times(off))
                }
                adornee.className == "Attachment" -> {
                    val part = adornee.parent?.takeIf { it.isA("BasePart") }
                    val pcf = part?.let { PartData.cframe(it) }
                    // An Attachment's local position is carried through its parent part's CFrame.
                    // If the parent is not a BasePart this yields null and the billboard is
                    // skipped.
                    pcf?.times(((adornee.get("CFrame") as? CFrame) ?: CFrame.IDENTITY).position)
                }
                adornee.isA("Model") -> {
                    // A Model anchors on PrimaryPart, else on the first BasePart found by a
                    // recursive search.
                    val part = (adornee.get("PrimaryPart") as? Instance)
                        ?: adornee.findFirstChildWhichIsA("BasePart", true)
                    part?.let { PartData.cframe(it).position }
                }
                else -> null
            } ?: continue
            val so = (bb.get("StudsOffset") as? Vector3)
                ?: Vector3.ZERO
            // StudsOffsetWorldSpace is in world axes directly (not camera-relative), like Roblox.
            val wSpace = (bb.get("StudsOffsetWorldSpace") as? Vector3)
                ?: Vector3.ZERO
            // StudsOffset uses camera axes; z is subtracted along forward, so a positive z pulls
            // the point toward the camera.
            val p = anchor.plus(wSpace)
                .plus(cam.right.times(so.x)).plus(cam.up.times(so.y)).minus(cam.forward.times(so.z))
            val dist = v.distTo(p)
            val maxD = (bb.get("MaxDistance") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
            // Drops points beyond MaxDistance and points nearer than 0.1 studs; the lower bound
            // also keeps pxPerStud below finite.
            if (dist > maxD || dist < 0.1f) continue
            val ndc = v.project(p) ?: continue
            if (ndc[2] > 1f) continue
            items.add(Triple(bb, ndc, dist))
        }
        if (items.isEmpty()) return false
        // Farthest first, so nearer billboards paint over farther ones.
        items.sortWith(DrawBillboardsDepthComparator()) // painter's algorithm: farthest billboard first
        for ((bb, ndc, dist) in items) {
            // Roblox pixel scale at this distance: world height of the view at depth dist -> screen px/stud
            val pxPerStud = height / (2f * dist * halfFov)
            val sz = udim(bb.get("Size"))
            // The Size scale parts count in studs and shrink with distance; the offsets are in dp
            // and stay constant on screen.
            val bw = sz.xs * pxPerStud + sz.xo * density
            val bh = sz.ys * pxPerStud + sz.yo * density
            if (bw < 1f || bh < 1f) continue
            val so2 = (bb.get("SizeOffset") as? Vector2)
                ?: Vector2(0f, 0f)
            // The box is centred on the projected point, then shifted by SizeOffset fractions of
            // its own size; y is subtracted, so a positive y moves it up.
            val cx = ndc[0] - bw / 2 + so2.x * bw
            val cy = ndc[1] - bh / 2 - so2.y * bh
            val rect = RectF(cx, cy, cx + bw, cy + bh)
            // Boxes entirely off screen are skipped before any child work.
            if (!RectF.intersects(rect, RectF(0f, 0f, width.toFloat(), height.toFloat()))) continue
            val clip = bb.get("ClipsDescendants") == true
            if (clip) { canvas.save(); canvas.clipRect(rect) }
            // Without ClipsDescendants, children are bounded only by the whole view.
            drawChildren(canvas, bb, rect, 1f, if (clip) rect else RectF(0f, 0f, width.toFloat(), height.toFloat()))
            if (clip) canvas.restore()
        }
        return true
    }

    /**
     * A missing or mistyped Size becomes all zeros, which the size check in drawBillboards then
     * skips.
     */
    private fun udim(v: Any?) = (v as? UDim2)
        ?: UDim2(0f, 0, 0f, 0)

    private fun enumOf(i: Instance?, prop: String, def: Int): Int =
        (i?.get(prop) as? EnumValue)?.value ?: def

    private fun num(i: Instance?, prop: String, def: Float): Float =
        ((i?.get(prop) as? Number)?.toFloat() ?: def)

    /**
     * Only the first child of the class counts; duplicates are ignored.
     */
    private fun child(p: Instance, cls: String): Instance? =
        p.children.firstOrNull { it.className == cls }

    private fun isText(c: Instance) =
        c.className == "TextLabel" || c.className == "TextButton" || c.className == "TextBox"

    /** Displayed text; an empty TextBox shows its PlaceholderText. */
    private fun textOf(c: Instance): String? = when (c.className) {
        "TextLabel", "TextButton" -> c.get("Text") as? String
        "TextBox" -> (c.get("Text") as? String)?.let {
            // An empty TextBox falls back to PlaceholderText; a non-string Text yields null.
            if (it.isEmpty()) c.get("PlaceholderText") as? String else it
        }
        else -> null
    }

    /** Shrinks r by the UIPadding child of p, if any. */
    private fun padded(p: Instance, r: RectF, scale: Float): RectF {
        val pad = child(p, "UIPadding") ?: return r
        // The scale part is a fraction of the matching dimension (width for left/right, height for
        // top/bottom). The offset part is dp times scale. A missing value adds nothing.
        fun u(n: String, size: Float): Float {
            val dim = pad.get(n) as? UDim ?: return 0f
            return dim.scale * size + dim.offset * density * scale
        }
        return RectF(
            r.left + u("PaddingLeft", r.width()),
            r.top + u("PaddingTop", r.height()),
            r.right - u("PaddingRight", r.width()),
            r.bottom - u("PaddingBottom", r.height())
        )
    }

    /** Applies UIAspectRatioConstraint and UISizeConstraint children of c to the size w0 x h0. */
    private fun constrain(c: Instance, w0: Float, h0: Float, scale: Float): FloatArray {
        var w = w0
        var h = h0
        // Constraints apply in child order, each working on the size left by the previous one.
        for (k in c.children) {
            val className = k.className
            if (className == "UIAspectRatioConstraint") {
                // Zero or negative ratios fall back to 1.
                val ratio = num(k, "AspectRatio", 1f).takeIf { it > 0f } ?: 1f
                // Example: 200x100 with ratio 1 is too wide, so w becomes 100. A zero height takes
                // the else branch and h = w / ratio.
                if (enumOf(k, "AspectType", 0) == 0) {
                    // fit the ratio inside the current box
                    if (h > 0f && w / h > ratio) w = h * ratio else h = w / ratio
                } else if (enumOf(k, "DominantAxis", 0) == 0) {
                    h = w / ratio
                } else {
                    w = h * ratio
                }
            } else if (className == "UISizeConstraint") {
                val mn = k.get("MinSize") as? Vector2 ?: Vector2(0f, 0f)
                val mx = k.get("MaxSize") as? Vector2
                    ?: Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                // The upper bound takes max(min, max) so coerceIn never gets a range whose minimum
                // exceeds its maximum; a missing MaxSize leaves the size unbounded above.
                w = w.coerceIn(mn.x * density * scale, Math.max(mn.x, mx.x) * density * scale)
                h = h.coerceIn(mn.y * density * scale, Math.max(mn.y, mx.y) * density * scale)
            }
        }
        return floatArrayOf(w, h)
    }

    /*
     * Converts GUI instance trees into pixel rectangles and draws them on an Android View.
     * drawChildren insets the parent area by its padding, gets positioned child nodes from
     * layoutChildren and passes each to drawNode. layoutChildren uses the first grid, list, page or
     * table layout child, or else each child's own Position. It asks sizeOf for every child's size.
     * For AutomaticSize containers sizeOf calls layoutChildren again, so sizing and layout recurse
     * down the tree. Every offset becomes pixels as offset × density × the UIScale product carried
     * down by scaleFor.
     */

    // ---- measurement (UDim2 -> px) ----
    private fun sizeOf(c: Instance, area: RectF, scale: Float): FloatArray {
        val s = udim(c["Size"])
        // Scale part uses the area, offset part uses density and scale; e.g. scale 0.5, offset 20,
        // area width 400, density 2, scale 1 gives 200 + 40 = 240 px.
        var w = s.xs * area.width()  + s.xo * density * scale
        var h = s.ys * area.height() + s.yo * density * scale
        // SizeConstraint 1 derives height from the area width and 2 derives width from the area
        // height; any other value keeps each axis on its own dimension.
        when (enumOf(c, "SizeConstraint", 0)) {
            1 -> { h = s.ys * area.width() + s.yo * density * scale }   // RelativeXX -> width drives height
            2 -> { w = s.xs * area.height() + s.xo * density * scale }  // RelativeYY -> height drives width
        }

        val auto = enumOf(c, "AutomaticSize", 0)   // 0 None, 1 X, 2 Y, 3 XY
        if (auto != 0 && isText(c)) {
            val text = textOf(c) ?: ""
            val face = Fonts.of(c)
            textPaint.typeface = face.typeface
            textPaint.textSize = num(c, "TextSize", 14f) * density * scale
            textPaint.isFakeBoldText = face.fakeBold
            // Width is the widest line plus 2 dp of slack, and height is the line count times the
            // font's line spacing.
            val tw = text.split('\n').maxOf { textPaint.measureText(it) } + 2 * density
            val th = text.split('\n').size * textPaint.fontSpacing
            if (auto == 1 || auto == 3) w = max(w, tw)
            if (auto == 2 || auto == 3) {
                val rich = c["RichText"] == true
                // The wrap width is at least 1 px, so a zero-width box still gives a usable layout
                // key.
                val layout = layoutFor(TKey(text, rich, face.typeface, face.fakeBold, textPaint.textSize, max(w, 1f).toInt(), Layout.Alignment.ALIGN_NORMAL, 1f, false))
                val wrapped = c["TextWrapped"] == true
                // Only wrapped text takes the wrapped layout height; unwrapped text keeps the
                // per-line estimate.
                h = max(h, if (wrapped) layout.height.toFloat() else th)
            }
        }
        // Honor size bounds.
        val constrained = constrain(c, w, h, scale); w = constrained[0]; h = constrained[1]

        // RBX.UIScale multiplies the node's size (propagates to descendants via scaleFor).
        child(c, "UIScale")?.let { val ss = num(it, "Scale", 1f); w *= ss; h *= ss }

        // AutomaticSize also grows the container to fit its laid-out children. ScrollingFrame is fixed-size.
        if (auto != 0 && c.className != "ScrollingFrame") {
            val kids = c.children
            // Any layout child makes the container measure its children against its current size
            // and not the parent area.
            val grid = kids.any { it.className == "UIListLayout" || it.className == "UIGridLayout" || it.className == "UITableLayout" || it.className == "UIPageLayout" }
            // With a layout the box is the current size; otherwise it grows to the parent area on the auto axes.
            val box = if (grid) RectF(0f, 0f, w, h) else RectF(0f, 0f, if (auto == 1 || auto == 3) max(w, area.width()) else w, if (auto == 2 || auto == 3) max(h, area.height()) else h)
            @Suppress("LocalVariableName") val pad = padded(c, box, scale)
            // Recursive layout pass that uses this node's own accumulated scale, so nested UIScale
            // applies to the children measured here.
            val kids2 = layoutChildren(c, pad, scaleFor(c, scale))
            var cw = w; var ch = h
            // The size grows to the furthest right and bottom child edges and never shrinks below
            // the size computed so far.
            for (n in kids2) { cw = max(cw, n.rect.right); ch = max(ch, n.rect.bottom) }
            // Only the offset parts of the trailing padding are added; their scale parts are
            // ignored.
            child(c, "UIPadding")?.let { pp -> cw += ((pp["PaddingRight"] as? UDim)?.offset ?: 0) * density * scale; ch += ((pp["PaddingBottom"] as? UDim)?.offset ?: 0) * density * scale }
            if (auto == 1 || auto == 3) w = cw
            if (auto == 2 || auto == 3) h = ch
        }
        // Negative results, such as from negative offsets, clamp to zero.
        return floatArrayOf(max(w, 0f), max(h, 0f))
    }

    private fun scaleFor(c: Instance, parentScale: Float): Float {
        // Scales multiply down the tree; e.g. a parent scale of 2 and a UIScale of 1.5 give 3.
        val ss = child(c, "UIScale")?.let { num(it, "Scale", 1f) } ?: 1f
        return parentScale * ss
    }

    // SortOrder on the layout (0 Name, 2 LayoutOrder) orders the children before any are laid out;
    // unknown SortOrder keeps the incoming order.
    private fun sortKids(parent: Instance, kids: List<Instance>, layout: Instance?): List<Instance> {
        if (layout == null) return kids
        val sm = enumOf(layout, "SortOrder", 2)  // Sort enum: 0 Name, 2 LayoutOrder
        return when (sm) {
            // sortedWith is stable, so equal names keep their incoming order.
            0 -> kids.sortedWith(SortKidsByNameComparator())              // Name
            // A missing or non-numeric LayoutOrder counts as 0.
            2 -> kids.sortedWith(SortKidsByLayoutOrderComparator())  // LayoutOrder
            else -> kids
        }
    }

    // Layout children of a container: UIGridLayout cells, UIList/Page/TableLayout stacking, else UDim position math.
    private fun layoutChildren(parent: Instance, area: RectF, scale: Float): List<Node> {
        // Only visible GuiObjects are placed; layout and constraint objects are skipped.
        val kids = parent.children.filter { it.isA("GuiObject") && it["Visible"] != false }
        if (kids.isEmpty()) return emptyList()
        // If several layouts are present, only the first one in child order is used.
        val layout = parent.children.firstOrNull {
            it.className == "UIListLayout" || it.className == "UIGridLayout" || it.className == "UIPageLayout" || it.className == "UITableLayout"
        }
        val ordered = sortKids(parent, kids, layout)
        val out = ArrayList<Node>(ordered.size)
        val aw = area.width(); val ah = area.height()

        when (layout?.className) {
            "UIGridLayout" -> {
                val cs = udim(layout!!["CellSize"] ?: UDim2(0f, 100, 0f, 100))
                val cp = udim(layout["CellPadding"] ?: UDim2(0f, 5, 0f, 5))
                var w = cs.xs * aw + cs.xo * density * scale
                var h = cs.ys * ah + cs.yo * density * scale
                // An aspect-ratio constraint under the grid layout reshapes the cell through
                // constrain.
                if (child(layout, "UIAspectRatioConstraint") != null) { val fit = constrain(layout, w, h, scale); w = fit[0]; h = fit[1] }
                val gx = cp.xs * aw + cp.xo * density * scale
                val gy = cp.ys * ah + cp.yo * density * scale
                val horiz = enumOf(layout, "FillDirection", 0) == 0
                val maxCells = ((layout["FillDirectionMaxCells"] as? Number)?.toInt()) ?: 0
                val n = ordered.size
                // Adding one gap to both sides counts cells without a trailing gap; e.g. area 320,
                // cell 100, gap 5 gives floor(325/105) = 3 per line.
                var perLine = if (horiz) floor((aw + gx) / (w + gx)).toInt() else floor((ah + gy) / (h + gy)).toInt()
                perLine = max(1, perLine)
                if (maxCells > 0) perLine = min(perLine, maxCells)
                // E.g. 7 children at 3 per line need 3 lines; horizontally that is 3 columns by 3
                // rows.
                val lines = ceil(n.toFloat() / perLine).toInt()
                val cols = if (horiz) min(n, perLine) else lines
                val rows = if (horiz) lines else min(n, perLine)
                val bw = cols * w + (cols - 1).coerceAtLeast(0) * gx
                val bh = rows * h + (rows - 1).coerceAtLeast(0) * gy
                setContentSize(layout, bw, bh)
                // Alignment 0 centres, 2 aligns to the end, and anything else, including the
                // default 1, aligns to the start.
                val x0 = when (enumOf(layout, "HorizontalAlignment", 1)) { 0 -> area.left + (aw - bw) / 2; 2 -> area.right - bw; else -> area.left }
                val y0 = when (enumOf(layout, "VerticalAlignment", 1)) { 0 -> area.top + (ah - bh) / 2; 2 -> area.bottom - bh; else -> area.top }
                for ((i, c) in ordered.withIndex()) {
                    // Horizontal fill fills each row before starting the next; e.g. index 4 at 3
                    // per line lands at column 1, row 1.
                    val col = if (horiz) i % perLine else i / perLine
                    val row = if (horiz) i / perLine else i % perLine
                    val x = x0 + col * (w + gx); val y = y0 + row * (h + gy)
                    out.add(Node(c, RectF(x, y, x + w, y + h), scaleFor(c, scale)))
                }
            }
            "UIListLayout", "UIPageLayout", "UITableLayout" -> {
                // Here the default FillDirection is 1, meaning vertical, whereas the grid defaults
                // to 0.
                val horiz = enumOf(layout!!, "FillDirection", 1) == 0
                // A page layout places only the first ordered child.
                val kids2 = if (layout.className == "UIPageLayout") ordered.take(1) else ordered
                val p = layout["Padding"] as? UDim
                // The padding's scale part is measured along the stacking axis.
                val pad = if (p != null) p.scale * (if (horiz) aw else ah) + p.offset * density * scale else 0f
                val sizes = kids2.map { sizeOf(it, area, scale) }
                // Main-axis length is the child sizes plus gaps between them only; e.g. three 40
                // px children with 8 px padding total 136 px.
                val total = kids2.indices.sumOf { (if (horiz) sizes[it][0] else sizes[it][1]).toDouble() }.toFloat() +
                            pad * (kids2.size - 1).coerceAtLeast(0)
                val cross = sizes.maxOfOrNull { (if (horiz) it[1] else it[0]) } ?: 0f
                setContentSize(layout, if (horiz) total else cross, if (horiz) cross else total)
                val hA = enumOf(layout, "HorizontalAlignment", 1); val vA = enumOf(layout, "VerticalAlignment", 1)
                // The whole stack is aligned as one block, and then each child is aligned on its
                // own on the cross axis.
                var cursor: Float = if (horiz) when (hA) { 0 -> area.left + (aw - total) / 2; 2 -> area.right - total; else -> area.left }
                else when (vA) { 0 -> area.top + (ah - total) / 2; 2 -> area.bottom - total; else -> area.top }
                for ((i, c) in kids2.withIndex()) {
                    val cw = sizes[i][0]; val ch = sizes[i][1]
                    val x: Float; val y: Float; if (horiz) {
                        x = cursor; cursor += cw + pad
                        y = when (vA) { 0 -> area.top + (ah - ch) / 2; 2 -> area.bottom - ch; else -> area.top }
                    } else {
                        y = cursor; cursor += ch + pad
                        x = when (hA) { 0 -> area.left + (aw - cw) / 2; 2 -> area.right - cw; else -> area.left }
                    }
                    out.add(Node(c, RectF(x, y, x + cw, y + ch), scaleFor(c, scale)))
                }
            }
            else -> {
                for (c in ordered) {
                    val (w, h) = sizeOf(c, area, scale).let { it[0] to it[1] }
                    val p = udim(c["Position"])
                    val a = (c["AnchorPoint"] as? Vector2) ?: Vector2(0f, 0f)
                    // AnchorPoint shifts the box back by a fraction of its size; e.g. position
                    // scale 0.5, anchor 0.5, width 100, area 400 puts the left edge at 150,
                    // centred.
                    val x = area.left + p.xs * aw + p.xo * density * scale - a.x * w
                    val y = area.top + p.ys * ah + p.yo * density * scale - a.y * h
                    out.add(Node(c, RectF(x, y, x + w, y + h), scaleFor(c, scale)))
                }
            }
        }
        // Mark layout-managed children and sort them into ZIndex draw order.
        val inLayout = layout != null
        // Nodes are rebuilt to carry the layout area and the layout flag; the stable sort keeps
        // layout order among equal ZIndex values, and a missing ZIndex counts as 1.
        return out.map { Node(it.inst, it.rect, it.scale, area, inLayout) }.sortedWith(LayoutChildrenZIndexComparator())
    }

    private fun drawChildren(canvas: Canvas, parent: Instance, area: RectF, scale: Float, clip: RectF) {
        // Children are laid out inside the padded inset, not the raw area.
        val pad = padded(parent, area, scale)
        for (n in layoutChildren(parent, pad, scale)) drawNode(canvas, n, clip)
    }

    /*
     * Draws a tree of laid-out GUI instances onto an Android view and, while drawing, records
     * screen-space rects for later input handling: hits, scroll viewports, pick rects and edit boxes.
     * drawNode handles one node by applying rotation and group transparency, drawing its visuals
     * through drawObject, then recursing through drawChildren or drawScrolling with a narrowed clip.
     * drawScrolling sizes the scrolled canvas, lays out its children and draws a scrollbar. Colors
     * take 0–1 transparencies through alpha, and corners, gradients and strokes come from UICorner,
     * UIGradient and UIStroke children.
     */

    /** Draws one node, records its hit, pick and edit rects, then draws its children. */
    private fun drawNode(canvas: Canvas, n: Node, clip: RectF) {
        val c = n.inst
        val r = n.rect
        setAbs(c, r)
        // A zero-size node that clips its descendants is skipped with its children, because nothing
        // inside could show; a ScrollingFrame is never skipped here.
        if ((r.width() <= 0 || r.height() <= 0) && c.className != "ScrollingFrame" &&
            c.get("ClipsDescendants") == true) return
        val rot = num(c, "Rotation", 0f)
        val groupT = if (c.className == "CanvasGroup") num(c, "GroupTransparency", 0f) else 0f
        // A near-invisible CanvasGroup hides its whole subtree; the 0.999 threshold absorbs float
        // error.
        if (groupT >= 0.999f) return
        // restoreToCount(save) at the end undoes the rotation, the alpha layer and any clipRect in one
        // step.
        val save = canvas.save()
        if (rot != 0f) canvas.rotate(rot, r.centerX(), r.centerY())
        if (groupT > 0.001f) {
            // GroupTransparency 0.25 gives layer alpha (0.75 * 255).toInt() = 191, applied to the node
            // and its children as one layer.
            canvas.saveLayerAlpha(r, ((1f - groupT) * 255).toInt())
        }
        drawObject(canvas, c, r, n.scale)
        // The inherited clip cuts this rect. Recorded rects ignore the canvas rotation.
        val visible = RectF(r).apply { if (!intersect(clip)) setEmpty() }
        if (n.area != null && !studio.isPlaying) {
            newBoxes[c] = EditBox(RectF(r), RectF(n.area), n.scale, n.inLayout)
        }
        if (!visible.isEmpty) {
            newPicks.add(c to RectF(r))
            // Kind 1 is TextBox, 0 other GuiButtons, 2 any other Active object; the order of tests
            // decides when more than one matches.
            if (c.className == "TextBox") newHits.add(Hit(c, visible, rt, 1))
            else if (c.isA("GuiButton")) newHits.add(Hit(c, visible, rt, 0))
            else if (c.get("Active") == true) newHits.add(Hit(c, visible, rt, 2))
        }
        if (c.className == "ScrollingFrame") drawScrolling(canvas, c, r, n.scale, clip)
        else {
            // With ClipsDescendants, children get a clip narrowed to this node's visible part and the
            // canvas is clipped to r; otherwise they inherit clip.
            val childClip = if (c.get("ClipsDescendants") == true)
                RectF(visible).apply { if (!intersect(clip)) setEmpty() } else clip
            if (c.get("ClipsDescendants") == true) canvas.clipRect(r)
            drawChildren(canvas, c, r, n.scale, childClip)
        }
        canvas.restoreToCount(save)
    }

    /** Lays out children on the scrolled canvas (growing it per AutomaticCanvasSize),
     *  draws them clipped to the viewport, then the scrollbar. */
    private fun drawScrolling(canvas: Canvas, c: Instance, r: RectF, scale: Float, clip: RectF) {
        // Pixels per offset unit: density 2 and scale 1.5 give 3.
        val unit = density * scale
        var cs = udim(c["CanvasSize"] ?: UDim2(0f, 0, 2f, 0))
        // The canvas is never smaller than the viewport: a 300 px tall frame with Y scale 2 gets ch =
        // 600.
        var cw = max(cs.xs * r.width() + cs.xo * unit, r.width())
        var ch = max(cs.ys * r.height() + cs.yo * unit, r.height())
        val auto = enumOf(c, "AutomaticCanvasSize", 0)
        val pos0 = (c["CanvasPosition"] as? Vector2) ?: Vector2(0f, 0f)
        // A function, because cw and ch may grow below; CanvasPosition shifts the canvas up and left.
        fun canvasRect() = RectF(r.left - pos0.x * unit, r.top - pos0.y * unit,
            r.left - pos0.x * unit + cw, r.top - pos0.y * unit + ch)
        var nodes = layoutChildren(c, padded(c, canvasRect(), scale), scale)
        // AutomaticCanvasSize 1 grows width, 2 height, 3 both. The canvas only grows, and the children
        // are laid out again once on the enlarged canvas.
        if (auto != 0 && nodes.isNotEmpty()) {
            val ca = canvasRect()
            val bottom = nodes.maxOf { it.rect.bottom } - ca.top +
                (child(c, "UIPadding")?.let { (it["PaddingBottom"] as? UDim)?.offset?.times(unit) } ?: 0f)
            val right = nodes.maxOf { it.rect.right } - ca.left
            var changed = false
            if ((auto == 2 || auto == 3) && bottom > ch) { ch = bottom; changed = true }
            if ((auto == 1 || auto == 3) && right > cw) { cw = right; changed = true }
            if (changed) nodes = layoutChildren(c, padded(c, canvasRect(), scale), scale)
        }
        // Example: ch 600 in a 300 px viewport gives maxY 300 px, stored in Scroll as 150 units when
        // unit is 2, matching CanvasPosition units.
        val maxX = max(0f, cw - r.width())
        val maxY = max(0f, ch - r.height())
        val vis = RectF(r).apply { if (!intersect(clip)) setEmpty() }
        // Recorded only when the viewport is visible, scrolling is not disabled and content overflows.
        if (!vis.isEmpty && c.get("ScrollingEnabled") != false && (maxX > 0 || maxY > 0))
            newScrolls.add(Scroll(c, vis, maxX / unit, maxY / unit, unit))
        canvas.save()
        canvas.clipRect(r)
        // Children take vis as their clip, so their hits are cut to the viewport.
        for (ch0 in nodes) drawNode(canvas, ch0, vis)
        canvas.restore()
        val th = (num(c, "ScrollBarThickness", 12f) * unit * 0.5f)
        val bt = num(c, "ScrollBarImageTransparency", 0f)
        if (maxY > 0 && th > 0 && bt < 1f) {
            // The thumb shrinks with the visible fraction: 300 / 600 gives barH 150. A CanvasPosition.y
            // of 75 units at unit 2 is 150 / 300 = 0.5 of the track, so ty = top + 75.
            val barH = r.height() * (r.height() / ch)
            val ty = r.top + (r.height() - barH) * (pos0.y * unit / maxY).coerceIn(0f, 1f)
            fill.shader = null
            // Even at transparency 0 the bar stays 30% transparent.
            fill.color = alpha(colorOf(c["ScrollBarImageColor3"], 0xFF000000.toInt()), 0.3f + 0.7f * bt)
            canvas.drawRoundRect(r.right - th - density * 2, ty, r.right - density * 2, ty + barH,
                th / 2, th / 2, fill)
        }
    }

    private fun colorOf(v: Any?, def: Int): Int = if (v is Color3) v.toArgb() else def
    /** Keep base ARGB alpha but apply a 0-1 transparency. */
    private fun alpha(c: Int, transparency: Float): Int {
        // Base alpha 255 with transparency 0.25 gives 191. A translucent base scales in proportion.
        val a = ((1f - transparency.coerceIn(0f, 1f)) * (c ushr 24 and 0xFF)).toInt()
        return (a shl 24) or (c and 0xFFFFFF)
    }

    /** Radius of a UICorner as a scale-aware pixel offset. */
    private fun cornerOf(c: Instance, r: RectF, scale: Float): Float {
        val corner = child(c, "UICorner") ?: return 0f
        val rUd = corner["CornerRadius"]
        // Scale of the shorter side plus offset, or 8 units when CornerRadius is missing. It is capped
        // at half the shorter side, so offset 30 on a 100x40 rect at density 1 gives 20.
        val px = if (rUd is UDim) rUd.scale * min(r.width(), r.height()) + rUd.offset * density * scale
        else density * 8f * scale
        return px.coerceIn(0f, min(r.width(), r.height()) / 2f)
    }

    private fun gradientShader(g: Instance, r: RectF, baseTransparency: Float): Shader {
        val cseq = g["Color"] as? ColorSequence
        val tseq = g["Transparency"] as? NumberSequence
        // Stops are 0, 1 and every key time of both sequences, deduplicated and sorted so both
        // sequences are sampled at each key.
        val times = (listOf(0f, 1f) + (cseq?.keys?.map { it.time } ?: emptyList()) +
            (tseq?.keys?.map { it.time } ?: emptyList())).distinct().sorted()
        fun colorAt(t: Float) = cseq?.keys?.let { ks ->
            if (ks.isEmpty()) Color3(1f, 1f, 1f) else run {
                // Finds the first segment ending at or after t and interpolates. A t before the first key
                // clamps f to 0, and a t past the last key returns the last color. A missing or empty
                // sequence yields white.
                for (i in 0 until ks.size - 1) if (t <= ks[i + 1].time) {
                    val a = ks[i]; val b = ks[i + 1]
                    val f = if (b.time > a.time) (t - a.time) / (b.time - a.time) else 0f
                    return@let a.color.lerp(b.color, f.coerceIn(0f, 1f))
                }
                ks.last().color
            }
        } ?: Color3(1f, 1f, 1f)
        fun transAt(t: Float) = tseq?.keys?.let { ks ->
            if (ks.isEmpty()) 0f else run {
                for (i in 0 until ks.size - 1) if (t <= ks[i + 1].time) {
                    val a = ks[i]; val b = ks[i + 1]
                    val f = if (b.time > a.time) (t - a.time) / (b.time - a.time) else 0f
                    return@let a.value + (b.value - a.value) * f.coerceIn(0f, 1f)
                }
                ks.last().value
            }
        } ?: 0f
        val colors = times.map { t -> alpha(colorAt(t).toArgb(),
            1f - (1f - baseTransparency) * (1f - transAt(t))) }.toIntArray()
        val rot = Math.toRadians(num(g, "Rotation", 0f).toDouble())
        val dx = kotlin.math.cos(rot).toFloat(); val dy = kotlin.math.sin(rot).toFloat()
        val off = (g["Offset"] as? Vector2) ?: Vector2(0f, 0f)
        // Half the rect's extent along the gradient direction, so the ends reach the edges; at
        // Rotation 0 it is width / 2. Offset moves the center by a fraction of the size.
        val len = (kotlin.math.abs(r.width() * dx) + kotlin.math.abs(r.height() * dy)) / 2f
        val cx = r.centerX() + off.x * r.width()
        val cy = r.centerY() + off.y * r.height()
        return LinearGradient(cx - dx * len, cy - dy * len, cx + dx * len, cy + dy * len,
            colors, times.toFloatArray(), Shader.TileMode.CLAMP)
    }

    private fun drawObject(canvas: Canvas, c: Instance, r: RectF, scale: Float) {
        val bgT = num(c, "BackgroundTransparency", 0f)
        val corner = cornerOf(c, r, scale)
        // Only the first enabled UIGradient and UIStroke are used.
        val gradient = c.children.firstOrNull { it.className == "UIGradient" && it.get("Enabled") != false }
        // UIStroke outlines the frame unless it applies to the text (ApplyStrokeMode 0)
        val uiStroke = c.children.firstOrNull { it.className == "UIStroke" && it.get("Enabled") != false }
        // A text-mode stroke is passed to drawText instead of outlining the frame.
        val textStroke = uiStroke != null && isText(c) && enumOf(uiStroke, "ApplyStrokeMode", 0) == 0
        if (bgT < 1f) {
            fill.color = alpha(colorOf(c["BackgroundColor3"], 0xFFA3A2A5.toInt()), bgT)
            fill.shader = gradient?.let { gradientShader(it, r, bgT) }
            if (corner > 0) canvas.drawRoundRect(r, corner, corner, fill)
            else canvas.drawRect(r, fill)
            fill.shader = null
            if (pressed === c && c["AutoButtonColor"] != false) {
                // Black at alpha 0x40, about a quarter opaque.
                fill.color = 0x40000000
                if (corner > 0) canvas.drawRoundRect(r, corner, corner, fill) else canvas.drawRect(r, fill)
            }
            // Roblox draws the frame border outside (Outline) or inside the frame
            val bw = num(c, "BorderSizePixel", 0f) * scale
            // A border is drawn only without rounded corners or a UIStroke. With BorderMode 0, m moves
            // the stroke outside, 1 centers it on the edge, and other values move it inside; bw 2 at
            // density 2 gives width 4 and m 2.
            if (bw > 0 && corner == 0f && uiStroke == null) {
                stroke.shader = null
                stroke.color = alpha(colorOf(c["BorderColor3"], 0xFF1B2A35.toInt()), bgT)
                stroke.strokeWidth = bw * density
                val m = when (enumOf(c, "BorderMode", 0)) { 0 -> bw * density / 2f; 1 -> 0f; else -> -bw * density / 2f }
                canvas.drawRect(r.left - m, r.top - m, r.right + m, r.bottom + m, stroke)
            }
        }
        // The stroke is drawn even when the background is fully transparent.
        if (uiStroke != null && !textStroke) {
            val t = num(uiStroke, "Thickness", 1f) * density * scale
            stroke.shader = null
            stroke.color = alpha(colorOf(uiStroke["Color"], 0xFF000000.toInt()),
                num(uiStroke, "Transparency", 0f))
            stroke.strokeWidth = t
            // rect pushed out by t/2 so the stroke lies just outside the frame
            stroke.strokeJoin = Paint.Join.ROUND
            val sr = RectF(r.left - t / 2, r.top - t / 2, r.right + t / 2, r.bottom + t / 2)
            // The radius grows by t/2 so the outline stays concentric with the fill.
            if (corner > 0) canvas.drawRoundRect(sr, corner + t / 2, corner + t / 2, stroke)
            else canvas.drawRect(sr, stroke)
        }
        if (c.className == "ImageLabel" || c.className == "ImageButton") drawImage(canvas, c, r, corner, scale)
        // Text is drawn in the padded rect, and it gets the gradient only when there is no visible
        // background to carry it.
        if (isText(c)) drawText(canvas, c, padded(c, r, scale), scale, if (textStroke) uiStroke else null,
            if (bgT >= 1f) gradient else null)
    }

    /*
     * Draws GUI instances onto a Canvas and answers touch queries against the rectangles in the hits
     * and scrolls lists. drawImage samples a region chosen by sourceRect, then picks one of five
     * ScaleType modes; slice mode goes to drawSliced. drawText settles the text size, the layout width
     * and the offsets first, then draws an optional letter stroke followed by the fill, which may
     * carry a gradient. imgPaint and the text layout's paint are shared between draws, so each draw
     * sets the paint state it needs and clears its shader afterwards. The hit queries scan the stored
     * lists; buttonAt and scrollAt return the last match, so later entries win.
     */

    /**
     * Returns without drawing when the image is fully transparent, when Image is null, or when
     * ImageLoader returns no bitmap. save/restore keeps the corner clip from outliving this call.
     */
    private fun drawImage(canvas: Canvas, c: Instance, r: RectF, corner: Float, scale: Float) {
        val transparency = num(c, "ImageTransparency", 0f)
        if (transparency >= 1f) return
        val bmp = ImageLoader.get(c.get("Image")?.toString() ?: return) ?: return
        // Transparency 0.25 gives 0.75 × 255 = 191.25, truncated to alpha 191.
        imgPaint.alpha = ((1f - transparency) * 255).toInt()
        val imageColor = colorOf(c.get("ImageColor3"), 0xFFFFFFFF.toInt())
        // ImageColor3 tints the image like a multiply drawn with LightingColorFilter.
        imgPaint.colorFilter = if ((imageColor and 0xFFFFFF) != 0xFFFFFF)
            // LightingColorFilter(mul, 0) multiplies each channel, so 0x808080 roughly halves it.
            // Pure white would change nothing, so the filter is dropped.
            LightingColorFilter(imageColor and 0xFFFFFF, 0) else null
        val src = sourceRect(c, bmp)
        canvas.save()
        // Rounded corners clip the image.
        if (corner > 0f) {
            val clip = Path().apply { addRoundRect(r, corner, corner, Path.Direction.CW) }
            canvas.clipPath(clip)
        }
        when (enumOf(c, "ScaleType", 0)) {
            // Slice: borders keep their pixel size (SliceCenter).
            1 -> drawSliced(canvas, c, bmp, src, r, scale)
            // Repeating the image, in TileSize units of the frame.
            2 -> {
                // The default TileSize is one tile filling the frame. With xs 0.5 on a 200 px
                // frame, tw = 100, giving two tiles across.
                val ts = udim(c.get("TileSize") ?: UDim2(1f, 0, 1f, 0))
                val tw = (ts.xs * r.width() + ts.xo * density * scale).coerceAtLeast(2f)
                val th = (ts.ys * r.height() + ts.yo * density * scale).coerceAtLeast(2f)
                // Tile a sub-bitmap of only the sampled region.
                val sub = Bitmap.createBitmap(bmp, src.left, src.top,
                    src.width().coerceAtLeast(1), src.height().coerceAtLeast(1))
                val sh = BitmapShader(sub, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                val m = Matrix()
                // Maps the sub-bitmap onto one tw × th tile. The translate makes tiling start at
                // the frame's top-left corner rather than the canvas origin.
                m.setScale(tw / sub.width, th / sub.height)
                m.postTranslate(r.left, r.top)
                sh.setLocalMatrix(m)
                imgPaint.shader = sh
                canvas.drawRect(r, imgPaint)
                imgPaint.shader = null
            }
            // Fit: the whole image, letterboxed inside the frame.
            3 -> {
                // For a 200×100 frame and a 50×50 source, k = min(4, 2) = 2. The image is drawn at
                // 100×100 and centred, leaving 50 px bars on each side.
                val k = minOf(r.width() / src.width(), r.height() / src.height())
                val w = src.width() * k
                val h = src.height() * k
                canvas.drawBitmap(bmp, src, RectF(r.centerX() - w / 2, r.centerY() - h / 2,
                    r.centerX() + w / 2, r.centerY() + h / 2), imgPaint)
            }
            // Crop: fill the frame, cropping the source to its aspect.
            4 -> {
                // For a 200×100 frame and a 100×100 source, k = max(2, 1) = 2, so sw = 100 and sh
                // = 50. Only the central 100×50 strip of the source is sampled.
                val k = maxOf(r.width() / src.width(), r.height() / src.height())
                val sw = r.width() / k
                val sh = r.height() / k
                val s = Rect((src.exactCenterX() - sw / 2).toInt(), (src.exactCenterY() - sh / 2).toInt(),
                    (src.exactCenterX() + sw / 2).toInt(), (src.exactCenterY() + sh / 2).toInt())
                canvas.drawBitmap(bmp, s, r, imgPaint)
            }
            // Stretch (default).
            else -> canvas.drawBitmap(bmp, src, r, imgPaint)
        }
        canvas.restore()
    }

    /** The source rect to sample: ImageRectSize/Offset, or the whole image. */
    private fun sourceRect(c: Instance, bmp: Bitmap): Rect {
        val size = c.get("ImageRectSize") as? Vector2
        val off = c.get("ImageRectOffset") as? Vector2 ?: Vector2(0f, 0f)
        // A missing size, or a zero or negative one, samples the whole bitmap.
        if (size == null || size.x <= 0 || size.y <= 0) return Rect(0, 0, bmp.width, bmp.height)
        // Sheet coords are in the sheet's pixels; the true sheet size isn't known,
        // so scale by how the rect fits a power-of-two guess.
        val need = maxOf(off.x + size.x, off.y + size.y)
        // The sheet side doubles from 64 until it covers the rect's far edge. For offset (0,0) and
        // size (100,100), need = 100, so sheet = 128; a 256 px wide bitmap then gives k = 2 and
        // Rect(0, 0, 200, 200). Only the bitmap width sets k, for both axes.
        var sheet = 64f; while (sheet < need) sheet *= 2f
        val k = bmp.width / sheet
        return Rect((off.x * k).toInt(), (off.y * k).toInt(),
            ((off.x + size.x) * k).toInt().coerceAtMost(bmp.width),
            ((off.y + size.y) * k).toInt().coerceAtMost(bmp.height))
    }

    /** Nine-slice: the SliceCenter traced in the Image draws its borders
     *  1:1 (times SliceScale) and stretches only the middle band, instead of
     *  scaling the border thickness with the frame. */
    private fun drawSliced(canvas: Canvas, c: Instance, bmp: Bitmap, src: Rect, r: RectF, scale: Float) {
        // Fully qualified because android.graphics.Rect is imported under the same simple name.
        val sc = c.get("SliceCenter") as? com.obrirel.mobilestudiotest.model.Rect
        if (sc == null || sc.maxX <= sc.minX || sc.maxY <= sc.minY) {
            // No center band traced: the image stretches whole.
            canvas.drawBitmap(bmp, src, r, imgPaint); return
        }
        // The slice center is in the image's source pixels (the sampled rect).
        val ow = (sc.minX + sc.maxX).coerceAtLeast(1f)
        val oh = (sc.minY + sc.maxY).coerceAtLeast(1f)
        // Source-pixel → bitmap-pixel scale of the sampled region.
        val kx = src.width() / ow
        val ky = src.height() / oh
        // A SliceScale of 1 at density 2 draws a 10 px source border 20 px wide.
        val ss = num(c, "SliceScale", 1f) * density * scale
        // Border thicknesses in bitmap px (source) and screen px (dest).
        val sl = sc.minX * kx; val st = sc.minY * ky
        val sr = (ow - sc.maxX) * kx; val sb = (oh - sc.maxY) * ky
        var dl = sc.minX * ss; var dt = sc.minY * ss
        var dr = (ow - sc.maxX) * ss; var db = (oh - sc.maxY) * ss
        // If the borders overflow the frame, shrink them proportionally.
        if (dl + dr > r.width()) { val f = r.width() / (dl + dr); dl *= f; dr *= f }
        if (dt + db > r.height()) { val f = r.height() / (dt + db); dt *= f; db *= f }

        // 3x3 grid: source and destination edges per column/row.
        val xs = floatArrayOf(src.left.toFloat(), src.left + sl, src.right - sr, src.right.toFloat())
        val ys = floatArrayOf(src.top.toFloat(), src.top + st, src.bottom - sb, src.bottom.toFloat())
        val xd = floatArrayOf(r.left, r.left + dl, r.right - dr, r.right)
        val yd = floatArrayOf(r.top, r.top + dt, r.bottom - db, r.bottom)
        for (i in 0..2) for (j in 0..2) {
            // Skips empty cells, such as a middle column that overflowing borders have squeezed to
            // zero, and avoids degenerate source or destination rects.
            if (xs[i + 1] <= xs[i] || ys[j + 1] <= ys[j]) continue
            if (xd[i + 1] <= xd[i] || yd[j + 1] <= yd[j]) continue
            canvas.drawBitmap(bmp,
                Rect(xs[i].toInt(), ys[j].toInt(), xs[i + 1].toInt(), ys[j + 1].toInt()),
                RectF(xd[i], yd[j], xd[i + 1], yd[j + 1]), imgPaint)
        }
    }

    /**
     * The caller supplies uiStroke and gradient. Every early return below leaves the canvas
     * untouched.
     */
    private fun drawText(canvas: Canvas, c: Instance, r: RectF, scale: Float, uiStroke: Instance?, gradient: Instance?) {
        val s = textOf(c) ?: return
        if (s.isEmpty()) return
        // TextTransparency hides the text; MaxVisibleGraphemes cuts it short.
        val tt = num(c, "TextTransparency", 0f)
        if (tt >= 1f) return
        // The default of −1 means no limit, while 0 hides the text entirely through the isEmpty
        // check.
        val maxG = (c.get("MaxVisibleGraphemes") as? Number)?.toInt() ?: -1
        val shown = if (maxG >= 0) s.take(maxG) else s
        if (shown.isEmpty()) return

        val rich = c.get("RichText") == true
        // TextBox.PlaceholderColor3 when the box is empty.
        val emptyTextBox = c.className == "TextBox" && ((c.get("Text") as? String)?.isEmpty() != false)
        val rawColor = if (emptyTextBox) c.get("PlaceholderColor3") ?: Color3(0.7f, 0.7f, 0.7f)
                       else c.get("TextColor3")
        val color = alpha(colorOf(rawColor, 0xFF000000.toInt()), tt)
        val style = Fonts.of(c)
        // Lines stack every LineHeight × font size.
        val lineHeight = num(c, "LineHeight", 1f).coerceIn(0.5f, 3f)

        val constraint = child(c, "UITextSizeConstraint")
        var textPx = num(c, "TextSize", 14f) * density * scale
        val wrapped = c.get("TextWrapped") == true

        // Without TextWrapped nor TextScaled the text is laid out as one unwrapped block.
        val outsideBounds = !wrapped && c.get("TextScaled") != true
        // TextScaled: the largest size whose text fits the frame.
        if (c.get("TextScaled") == true) {
            // The ceiling never exceeds 100, even when the constraint allows more. At density 2
            // and scale 1 that means at most 200 px.
            val maxPx = (if (constraint != null) num(constraint, "MaxTextSize", 100f) else 100f)
                .coerceAtMost(100f) * density * scale
            val minPx = (if (constraint != null) num(constraint, "MinTextSize", 1f) else 1f) * density * scale
            textPx = scaledSize(SKey(shown, rich, style.typeface, style.fakeBold,
                r.width().toInt(), r.height().toInt(), maxPx, minPx, lineHeight))
        } else if (constraint != null) {
            // The constraint only clamps TextSize.
            textPx = textPx.coerceIn(num(constraint, "MinTextSize", 1f) * density * scale,
                num(constraint, "MaxTextSize", 100f) * density * scale)
        }
        // Text the sizing reduces below one pixel is not drawn.
        if (textPx < 1f) return

        // Both defaults fall through to the else branches, which centre the text horizontally and
        // vertically.
        val xAlign = enumOf(c, "TextXAlignment", 2)
        val yAlign = enumOf(c, "TextYAlignment", 1)
        val align = when (xAlign) {
            0 -> Layout.Alignment.ALIGN_NORMAL      // Left
            1 -> Layout.Alignment.ALIGN_OPPOSITE    // Right
            else -> Layout.Alignment.ALIGN_CENTER
        }
        // Wrapped text is laid out at the frame's width.
        val clip = !outsideBounds
        // TextTruncate applies only to unwrapped text.
        val truncate = !clip && enumOf(c, "TextTruncate", 0) != 0
        // At least 1 so the layout always gets a positive width, even for an empty frame.
        val widthPx = r.width().toInt().coerceAtLeast(1)
        // Unwrapped, untruncated text is laid out at least as wide as its longest line.
        val laidOut = if (clip || truncate) widthPx
        else {
            textPaint.typeface = style.typeface
            textPaint.textSize = textPx
            textPaint.isFakeBoldText = style.fakeBold
            val plain = if (rich) RichText.parse(shown).toString() else shown
            // Each line of the tag-free text is measured with the same paint settings the layout
            // will use. The extra 2 px is a margin before taking the maximum with the frame width.
            val widest = plain.split('\n').maxOf { textPaint.measureText(it) }
            maxOf(widthPx, widest.toInt() + 2)
        }
        val layout = layoutFor(TKey(shown, rich, style.typeface, style.fakeBold,
            textPx, laidOut, align, lineHeight, truncate))

        // Pan the overflowing layout to follow its anchor (none for wrapped text).
        val dx = if (laidOut > r.width()) r.left - when (xAlign) {
            0 -> 0f
            1 -> laidOut - r.width()
            else -> (laidOut - r.width()) / 2f
        } else r.left
        // A layout taller than the frame gives a negative centring term, so the text overflows
        // evenly above and below.
        val dy = when (yAlign) {
            0 -> r.top
            2 -> r.bottom - layout.height
            else -> r.top + (r.height() - layout.height) / 2f
        }
        // This is the layout's own paint, so the stroke settings below change it. The style is
        // reset to FILL and the shader to null before the fill is drawn.
        val p = layout.paint
        canvas.save()
        // ClipsDescendants clips the text to this instance's own frame.
        if (c.get("ClipsDescendants") == true) canvas.clipRect(r)
        canvas.translate(dx, dy)
        // Letter strokes behind the fill. A UIStroke child overrides the
        // TextStroke properties with its own Transparency, Color and Thickness.
        val strokeT = if (uiStroke != null) num(uiStroke, "Transparency", 0f)
                      else num(c, "TextStrokeTransparency", 1f)
        if (strokeT < 1f) {
            val strokeColor = colorOf(
                if (uiStroke != null) uiStroke.get("Color") else c.get("TextStrokeColor3"),
                0xFF000000.toInt())
            // The pen is centred on the glyph edge, so twice the Thickness.
            val w = if (uiStroke != null) num(uiStroke, "Thickness", 1f) * density * scale * 2f
                    else 1.6f * density * scale
            p.shader = null
            p.style = Paint.Style.STROKE
            p.strokeWidth = w
            p.strokeJoin = Paint.Join.ROUND
            // Both transparencies combine: strokeT 0.5 and tt 0.5 give 1 − 0.5 × 0.5 = 0.75.
            p.color = alpha(strokeColor, 1f - (1f - strokeT) * (1f - tt))
            // Rich text is stroked from a plain copy of its text, so the stroke uses only this
            // paint's colour.
            if (rich) drawRichStroke(canvas, layout, p) else layout.draw(canvas)
            p.style = Paint.Style.FILL
        }
        p.color = color
        // The UIGradient shader spans the label's frame, so shift it back by the
        // text's translation.
        val gradShader = if (gradient != null) gradientShader(gradient, r, tt) else null
        if (gradShader != null) {
            val m = Matrix()
            // Cancels the canvas translate so the gradient stays fixed to the frame rather than
            // moving with the text.
            m.setTranslate(-dx, -dy)
            gradShader.setLocalMatrix(m)
        }
        p.shader = gradShader
        layout.draw(canvas)
        // Cleared because the paint belongs to the layout and is reused for later draws.
        p.shader = null
        canvas.restore()
    }

    /** Strokes a rich-text label's plain string, laid out with the same width,
     *  alignment and line spacing as the styled layout. */
    private fun drawRichStroke(canvas: Canvas, fill: StaticLayout, p: TextPaint) {
        // toString drops any spans, leaving only the characters to be drawn with the stroke paint.
        val plain = fill.text.toString()
        StaticLayout.Builder.obtain(plain, 0, plain.length, p, fill.width)
            .setAlignment(fill.alignment)
            .setIncludePad(false)
            .setLineSpacing(0f, fill.spacingMultiplier)
            .build()
            .draw(canvas)
    }

    /** The topmost hit under a screen point, skipping kind 2, or null. */
    fun buttonAt(x: Float, y: Float): Hit? =
        hits.lastOrNull { it.kind != 2 && it.rect.contains(x, y) }

    /** True when the element is a plugin widget or one of its descendants,
     *  or sits inside a CoreGui container. */
    fun isPluginUi(i: Instance): Boolean {
        // Matches by identity, either the widget instance itself or one of its descendants.
        if (studio.pluginWidgets.any { i === it.inst || i.isDescendantOf(it.inst) }) return true
        var p = i.parent
        while (p != null) {
            // Walks every ancestor, so nesting at any depth inside CoreGui counts.
            if (p.className == "CoreGui") return true
            p = p.parent
        }
        return false
    }

    /** True when a kind 4 hit, or plugin UI that is not see-through, sits under the point. */
    fun pluginUiAt(x: Float, y: Float): Boolean =
        hits.any { it.rect.contains(x, y) && (it.kind == 4 ||
            (isPluginUi(it.inst) && (it.kind != 2 || !seeThrough(it.inst)))) }

    /** True when a hit-testable element sits under the point; see-through
     *  kind 2 elements don't count. */
    fun blocksAt(x: Float, y: Float): Boolean =
        hits.any { it.rect.contains(x, y) && (it.kind != 2 || !seeThrough(it.inst)) }

    /**
     * Returns the last scroll region containing the point, or null.
     */
    fun scrollAt(x: Float, y: Float): Scroll? =
        scrolls.lastOrNull { it.rect.contains(x, y) }

    /*
     * Turns viewport touches into Lua GUI events: drawn objects are listed bottom to top in hits, each
     * with a kind and owning runtime, and in picks as plain rects. Callers choose a Hit, then call
     * press, optionally pluginPointerMove, and finally release with that same Hit object, because
     * press files overlapping plugin frames in pressExtras under that Hit and release ends them from
     * there. Every Lua fire runs under studio.lock. Whether studio.play is set decides mouse-style
     * plugin input and how guiPoint scales coordinates.
     */

    /** Plugin GUIs in edit mode get mouse-style input. */
    private fun mouseFor(i: Instance) = studio.play == null && isPluginUi(i)

    private fun uisFire(event: String, input: LuaValue) {
        /**
         * Does nothing when the edit model has no UserInputService, and always fires through the
         * edit runtime, even for hits owned by a plugin runtime.
         */
        val uis = studio.editModel.findService("UserInputService") ?: return
        studio.editRuntime.fire(uis, event, input, LuaValue.TRUE)
    }

    /** Topmost plugin frame under the point, edit mode only. */
    fun pluginFrameAt(x: Float, y: Float) = if (studio.play == null)
        /**
         * Reversed order makes firstOrNull return the last-drawn matching frame.
         */
        hits.asReversed().firstOrNull {
            it.kind == 2 && it.rt != null && it.rect.contains(x, y) && isPluginUi(it.inst)
        } else null

    private fun extrasFor(h: Hit, x: Float, y: Float): List<Hit> {
        // Hit has identity equality, so this finds this exact entry. A Hit that is not in the
        // current list yields no extras.
        val idx = hits.indexOf(h)
        if (idx < 0) return emptyList()
        // Only entries after h, that is drawn above it, qualify. The reversal puts the topmost
        // first.
        return hits.subList(idx + 1, hits.size).filter {
            it.kind == 2 && it.rt != null && it.rect.contains(x, y) && isPluginUi(it.inst)
        }.asReversed()
    }

    fun scrollBy(s: Scroll, dxPx: Float, dyPx: Float) {
        synchronized(studio.lock) {
            val cur = s.inst.get("CanvasPosition") as? Vector2 ?: Vector2(0f, 0f)
            // A finger moving by dxPx moves the canvas the opposite way. For example, cur.x = 100,
            // dxPx = 60 and unit = 3 give 80, which is then clamped to 0..maxX.
            val nx = (cur.x - dxPx / s.unit).coerceIn(0f, s.maxX)
            val ny = (cur.y - dyPx / s.unit).coerceIn(0f, s.maxY)
            // Skipping an unchanged value avoids setting CanvasPosition again when the canvas is
            // already at a limit.
            if (nx != cur.x || ny != cur.y) {
                s.inst.set("CanvasPosition", Vector2(nx, ny))
            }
        }
        invalidate()
    }

    /** Delivers a press on a button (kind 0) or a plugin frame (kind 2). */
    fun press(h: Hit, x: Float, y: Float) {
        /**
         * Text boxes, core menus and dismiss hits only react in release.
         */
        if (h.kind != 0 && h.kind != 2) return
        /**
         * Set before the runtime check, so a button without a runtime still shows as pressed.
         */
        if (h.kind == 0) pressed = h.inst
        val r = h.rt ?: return
        val mouse = mouseFor(h.inst)
        synchronized(studio.lock) {
            // Overlapping plugin frames above the hit get the press too;
            // release() ends them.
            val extras = if (mouse) extrasFor(h, x, y) else emptyList()
            // Clearing a stale entry keeps release from ending frames recorded by an earlier press
            // on the same Hit.
            if (extras.isNotEmpty()) pressExtras[h] = extras else pressExtras.remove(h)
            // Plugin GUIs see the pointer enter before the press.
            if (mouse) {
                // Extras are entered before h, so their MouseEnter/InputBegan pairs precede the
                // main hit's.
                for (e in extras) hover(e, x, y, enter = true)
                hover(h, x, y, enter = true)
            }
            for (e in extras) e.rt?.fire(e.inst, "InputBegan", touchInput(x, y, 0, true))
            if (h.kind == 0) {
                val gp = guiPoint(x, y)
                // MouseButton1Down gets the GUI point as two numbers rather than an input object.
                r.fire(h.inst, "MouseButton1Down", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
            }
            // The last argument follows mouseFor, so touch-style input is used in play mode or
            // outside plugin GUIs.
            r.fire(h.inst, "InputBegan", touchInput(x, y, 0, mouse))
            // Plugin presses also reach UserInputService.InputBegan.
            if (mouse) {
                uisFire("InputBegan", touchInput(x, y, 0, true))
            }
        }
        invalidate()
    }

    private fun releaseExtras(h: Hit, x: Float, y: Float) {
        // remove both reads and clears the entry, so a second release cannot end the same extras
        // twice.
        val extras = pressExtras.remove(h) ?: return
        for (e in extras) {
            e.rt?.fire(e.inst, "InputEnded", touchInput(x, y, 2, true))
            hover(e, x, y, enter = false)
        }
    }

    private fun hover(h: Hit, x: Float, y: Float, enter: Boolean) {
        val r = h.rt ?: return
        val gp = guiPoint(x, y)
        // MouseEnter or MouseLeave comes first, followed by an InputBegan (state 0) or InputEnded
        // (state 2) carrying the extra movement flag.
        r.fire(h.inst, if (enter) "MouseEnter" else "MouseLeave",
            LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
        // Paired InputBegan/InputEnded flagged as movement input.
        r.fire(h.inst, if (enter) "InputBegan" else "InputEnded", touchInput(x, y, if (enter) 0 else 2, true, true))
    }

    /** True when an object in the chain under the point (up to CoreGui)
     *  listens to InputChanged while neither the hit nor its press extras do. */
    fun canWheel(h: Hit, x: Float, y: Float): Boolean {
        // Always false in play mode or for non-plugin hits, which get no wheel routing.
        if (studio.play != null || !isPluginUi(h.inst)) return false
        val r = h.rt ?: return false
        synchronized(studio.lock) {
            if (r.hasConn(h.inst, "InputChanged")) return false
            if (pressExtras[h]?.any { it.rt?.hasConn(it.inst, "InputChanged") == true } == true) return false
            val under = pluginObjectAt(x, y) ?: return false
            // The walk starts at the topmost drawn plugin object and climbs parents, stopping
            // before CoreGui or at a null parent. It checks connections on h's runtime, not on
            // pluginRt of that object.
            return generateSequence(under) { it.parent }.takeWhile { it.className != "CoreGui" }
                .any { r.hasConn(it, "InputChanged") }
        }
    }

    /** Topmost drawn plugin object under the point, edit mode only. */
    private fun pluginObjectAt(x: Float, y: Float): Instance? =
        if (studio.play == null) picks.asReversed().firstOrNull {
            it.second.contains(x, y) && isPluginUi(it.first)
        }?.first else null

    /**
     * Picks the runtime of the first plugin widget that is, or contains, the instance, and falls
     * back to the edit runtime.
     */
    private fun pluginRt(i: Instance): LuaRuntime =
        studio.pluginWidgets.firstOrNull { i === it.inst || i.isDescendantOf(it.inst) }?.rt
            ?: studio.editRuntime

    /** Fresh MouseWheel InputObject per scroll tick. */
    fun pluginWheel(x: Float, y: Float, z: Int) {
        val top = pluginObjectAt(x, y) ?: return
        val r = pluginRt(top)
        synchronized(studio.lock) {
            // Each call builds a new table, so no listener shares or mutates another's
            // InputObject. Position carries the GUI point with the wheel step z also in its Z
            // component, while Delta carries only z.
            fun wheel(lt: LuaTypes): LuaValue {
                val t = LuaTable()
                t.set("UserInputType", lt.wrap(EnumItemV("UserInputType", "MouseWheel", 3)))
                t.set("UserInputState", lt.wrap(EnumItemV("UserInputState", "Change", 1)))
                val p = guiPoint(x, y)
                t.set("Position", lt.wrap(Vector3(p.x, p.y, z.toFloat())))
                t.set("Delta", lt.wrap(Vector3(0f, 0f, z.toFloat())))
                t.set("KeyCode", lt.wrap(EnumItemV("KeyCode", "Unknown", 0)))
                return t
            }
            var n: Instance? = top
            // Only ancestors with an InputChanged connection get the event. Ancestors are visited
            // from the innermost outward, and CoreGui itself is excluded.
            while (n != null && n.className != "CoreGui") {
                if (r.hasConn(n, "InputChanged")) {
                    r.fire(n, "InputChanged", wheel(LuaTypes))
                }
                n = n.parent
            }
            // The wheel also reaches UserInputService.InputChanged.
            uisFire("InputChanged", wheel(LuaTypes))
        }
        // postInvalidate lets this be called off the UI thread, unlike the invalidate used by
        // press.
        postInvalidate()
    }

    /** Pointer motion over a plugin GUI: InputChanged on the hit and its press
     *  extras, MouseMoved, and UserInputService.InputChanged. */
    fun pluginPointerMove(h: Hit, x: Float, y: Float) {
        // Pointer moves are dropped in play mode and for non-plugin GUIs.
        if (!mouseFor(h.inst)) return
        synchronized(studio.lock) {
            // State 1 is the InputChanged counterpart to 0 for began and 2 for ended. Each
            // receiver gets its own input object.
            val input = touchInput(x, y, 1, true, true)
            h.rt?.fire(h.inst, "InputChanged", input)
            pressExtras[h]?.forEach { it.rt?.fire(it.inst, "InputChanged", touchInput(x, y, 1, true, true)) }
            val gp = guiPoint(x, y)
            h.rt?.fire(h.inst, "MouseMoved", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
            uisFire("InputChanged", touchInput(x, y, 1, true, true))
        }
        postInvalidate()
    }

    fun release(h: Hit, x: Float, y: Float, click: Boolean) {
        // Only clears the pressed state if this hit is still the pressed button.
        if (pressed === h.inst) pressed = null
        invalidate()
        when (h.kind) {
            // button
            0 -> {
                val r = h.rt ?: return
                val mouse = mouseFor(h.inst)
                synchronized(studio.lock) {
                    // Extras end first, before the button's own Up, InputEnded and click events.
                    releaseExtras(h, x, y)
                    val gp = guiPoint(x, y)
                    r.fire(h.inst, "MouseButton1Up", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
                    r.fire(h.inst, "InputEnded", touchInput(x, y, 2, mouse))
                    if (mouse) uisFire("InputEnded", touchInput(x, y, 2, true))
                    // Click events fire only when the caller judged the release a click. Activated
                    // also receives an input object and the number 1.
                    if (click) {
                        r.fire(h.inst, "MouseButton1Click")
                        r.fire(h.inst, "Activated", touchInput(x, y, 2), LuaValue.valueOf(1))
                    }
                    // The pointer leaves on release.
                    if (mouse) hover(h, x, y, enter = false)
                }
            }
            // text box
            1 -> if (click) editTextBox(h)
            // plugin frame
            2 -> {
                // Overlap extras get their matching InputEnded on frame
                // releases too.
                val r = h.rt ?: return
                val mouse = mouseFor(h.inst)
                synchronized(studio.lock) {
                    releaseExtras(h, x, y)
                    r.fire(h.inst, "InputEnded", touchInput(x, y, 2, mouse))
                    if (mouse) uisFire("InputEnded", touchInput(x, y, 2, true))
                    if (mouse) hover(h, x, y, enter = false)
                }
            }
            // core menu
            3 -> if (click) onCoreMenu?.invoke(x, y)
            // dismiss
            4 -> if (click) {
                // A dismiss click disables the instance through its Enabled property.
                synchronized(studio.lock) { h.inst.set("Enabled", false) }
                postInvalidate()
            }
        }
    }

    /** Converts a view point to GUI coordinates. In edit mode the edit GUI
     *  scale applies and the point is remembered as the last edit pointer; in
     *  play mode the origin sits 58 units lower. */
    private fun guiPoint(x: Float, y: Float): Vector2 {
        val edit = studio.play == null
        // In play mode only density applies. For example, with density 2 and editGuiScale 1.5 in
        // edit mode, d is 3, so x = 300 maps to 100.
        val d = density * if (edit) studio.editGuiScale() else 1f
        // In play mode, with density 2, y = 200 becomes 100 - 58 = 42.
        return Vector2(x / d, y / d - if (edit) 0f else TOPBAR_INSET).also {
            // Every edit-mode conversion, including hover and wheel, updates lastEditPointer as a
            // side effect.
            if (edit) studio.lastEditPointer = it
        }
    }

    /*
     * Hit-tests GUI objects drawn over a view and turns taps into Lua-visible input, acting on a
     * button under the point or opening a text dialog for a text box. All reads and writes of instance
     * properties and every Lua event fire happen while holding studio.lock. touchInput remembers the
     * last pointer position, so successive Change events report the motion between them. The nested
     * classes carry per-gesture and per-hit data, and the two data classes compare by every field.
     */

    /** Builds a synthetic InputObject table for a pointer event at (x, y). */
    private fun touchInput(x: Float, y: Float, state: Int,
                           mouse: Boolean = false, movement: Boolean = false): LuaValue {
        val it = LuaTable()
        // Movement takes precedence over mouse, and mouse over touch.
        val uit = if (movement) EnumItemV("UserInputType", "MouseMovement", 4)
        else if (mouse) EnumItemV("UserInputType", "MouseButton1", 0)
        else EnumItemV("UserInputType", "Touch", 7)
        it.set("UserInputType", LuaTypes.wrap(uit))
        // State 0 maps to Begin, 1 to Change and any other value to End; the same int is stored as
        // the enum item's value.
        val uis = when (state) { 0 -> "Begin"; 1 -> "Change"; else -> "End" }
        it.set("UserInputState", LuaTypes.wrap(
            EnumItemV("UserInputState", uis, state)))
        val g = guiPoint(x, y)
        val pos = Vector3(g.x, g.y, 0f)
        it.set("Position", LuaTypes.wrap(pos))
        val last = lastPointer
        // Only a Change with a known previous pointer gets a real Delta: last (10,20) and now
        // (13,25) give (3,5,0). Begin and End always report zero.
        it.set("Delta", LuaTypes.wrap(
            if (state == 1 && last != null) pos - last else Vector3.ZERO))
        it.set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode", "Unknown", 0)))
        // Updated on every call, End included, so the next Change measures from the most recent
        // event of any state.
        lastPointer = pos
        return it
    }

    private fun editTextBox(h: Hit) {
        val box = h.inst
        // A hit without a runtime opens no dialog and fires nothing.
        val r = h.rt ?: return
        // A Text value that isn't a String starts the dialog empty.
        val dialog = Ui.input(context, synchronized(studio.lock) { box["Text"] as? String ?: "" })
        // The title falls back to "Enter text" when PlaceholderText is missing, not a String, or
        // empty.
        Glass.show(AlertDialog.Builder(context,
            android.R.style.Theme_Material_Dialog_Alert).setTitle(
            synchronized(studio.lock) { (box["PlaceholderText"] as? String)?.ifEmpty { null } }
                ?: "Enter text").setView(dialog)
            .setPositiveButton("OK") { _, _ ->
                synchronized(studio.lock) {
                    box.set("Text", dialog.text.toString())
                    // OK writes the text first, then fires FocusLost with true; Cancel leaves Text
                    // untouched and fires it with false.
                    r.fire(box, "FocusLost", LuaValue.TRUE, LuaValue.NIL)
                }
            }
            .setNegativeButton("Cancel") { _, _ -> synchronized(studio.lock) { r.fire(box, "FocusLost", LuaValue.FALSE, LuaValue.NIL) } })
        // Fires right after the dialog is shown and before either button can run, so scripts see
        // Focused before FocusLost.
        synchronized(studio.lock) { r.fire(box, "Focused") }
    }

    /** Press, then release, the button under (x, y). Outside play, edit-runtime
     *  buttons only respond for kind 4 or plugin UI. */
    fun tap(x: Float, y: Float): Boolean {
        val h = buttonAt(x, y) ?: return false
        // During play any button responds. Outside play, buttons from a runtime other than the
        // edit runtime also respond; edit-runtime buttons need kind 4 or plugin UI.
        if (studio.play != null || h.rt !== studio.editRuntime || h.kind == 4 || isPluginUi(h.inst)) {
            // Press and release run back to back at the same point, with true passed to release.
            press(h, x, y); release(h, x, y, true); return true
        }
        return false
    }

    /** Outside play: the topmost picked object at (x, y) that lies in
     *  StarterGui and isn't see-through. */
    fun pick(x: Float, y: Float): Instance? {
        // Returns null while a play session exists.
        studio.play?.let { return null }
        val sg = studio.model.findService("StarterGui") ?: return null
        return picks.asReversed().firstOrNull { (inst, r) ->
            r.contains(x, y) && inst.isDescendantOf(sg) && !seeThrough(inst)
        }?.first
    }

    /**
     * A rendered, hit-testable element for touch dispatch, with the Lua runtime it belongs to: rt
     * is the runtime that was active when the GUI was drawn.
     * Kinds: 0 button, 1 text box, 2 plugin frame, 3 core menu, 4 dismiss.
     */
    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)
    /**
     * ScrollingFrame viewport: pixel rect + max scroll + px per canvas unit. scrollAt returns this
     * for the last rect containing a point.
     */
    class Scroll(val inst: Instance, val rect: RectF, val maxX: Float, val maxY: Float, val unit: Float)

    /**
     * Snapshot of a drag: grabbed handle, starting rectangle, area, unit, and the original
     * position, size and anchor.
     */
    class DragState(
        val inst: Instance,
        val handle: Int,
        val start: RectF,
        val area: RectF,
        val unit: Float,
        val pos: UDim2,
        val size: UDim2,
        val anchor: Vector2,
        val inLayout: Boolean
    )

    internal class Node(
        val inst: Instance,
        val rect: RectF,
        val scale: Float,
        val area: RectF? = null,
        val inLayout: Boolean = false
    )

    /**
     * Data class, so two keys with identical fields are equal and hash alike.
     */
    internal data class SKey(
        val text: String,
        val rich: Boolean,
        val tf: Typeface,
        val bold: Boolean,
        val w: Int,
        val h: Int,
        val max: Float,
        val min: Float,
        val lineHeight: Float
    )

    internal data class TKey(
        val text: String,
        val rich: Boolean,
        val tf: Typeface,
        val bold: Boolean,
        val size: Float,
        val width: Int,
        val align: Layout.Alignment,
        val lineHeight: Float,
        val truncate: Boolean
    )
}
