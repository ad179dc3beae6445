/*
 * A custom View that paints a GUI overlay, records clickable hit targets, and lets the user move
 * or resize GUI elements by dragging. Dragging writes the result back to the element's Size and
 * Position as UDim2 values, after optional snapping to sibling or parent guides and to a grid.
 * Call beginDrag once, then dragTo with each cumulative offset, then endDrag. Layout code converts
 * pixel rects into Abs* values and queues change events, which fireAbsChanges sends to the edit
 * and play runtimes. The boxes map and all element property writes are accessed under studio.lock.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import java.util.IdentityHashMap
import kotlin.math.abs
import org.luaj.vm2.LuaValue

/** Draws the GUI overlay and records the hit targets of what it draws. */
class GuiOverlay(ctx: Context) : View(ctx) {
    private val studio: Studio
    private val fill: Paint
    private val stroke: Paint
    /**
     * Pixels per dp; every drawn size, snap tolerance and GUI-unit conversion is multiplied by it.
     */
    private val density = ctx.resources.displayMetrics.density

    // hit targets collected while drawing
    private var newHits = ArrayList<Hit>()

    /**
     * rect is the element's screen rect and area is the parent area it is positioned in; scale
     * times density gives pixels per offset unit; inLayout makes dragTo refuse plain moves.
     */
    class EditBox(val rect: RectF, val area: RectF, val scale: Float, val inLayout: Boolean)

    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)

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
     * Returns null if the element has no EditBox in boxes. The rects are copied so the drag's
     * starting geometry stays fixed, and the unit becomes density times the box scale.
     */
    fun beginDrag(i: Instance, handle: Int): DragState? {
        synchronized(studio.lock) {
            val hit = boxes[i] ?: return null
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
                if (size != s.inst["Size"]) s.inst["Size"] = size
            }
            // Position is left alone for layout-driven elements, but their Size can still be
            // resized.
            if (!s.inLayout) {
                // pos + anchor*size = desired position of the anchor point, in parent-area space
                val pos = UDim2(s.pos.xs, Math.round((l + s.anchor.x * w - area.left - s.pos.xs * aw) / u),
                    s.pos.ys, Math.round((t + s.anchor.y * hh - area.top - s.pos.ys * ah) / u))
                if (pos != s.inst["Position"]) s.inst["Position"] = pos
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
     * Clearing guides here removes any snap lines left from the last dragTo.
     */
    fun endDrag() { guides = emptyList(); postInvalidate() }

    private fun useGameUnits() {
        absUnit = density
        // In game mode this inset is subtracted from every Y value in setAbs.
        absInset = 58f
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
                if (r.hasConn(inst, "Changed")) r.fire(inst, "Changed", arrayOf<LuaValue>(LuaValue.valueOf(prop)))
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

    private var absRounds = 0
    // GUI unit conversion: plugin mode uses density scaled by the edit GUI scale;
    // game mode uses density and subtracts a top inset from Y.
    private var absUnit = 0f
    private var absInset = 0f
    // Abs* property changes accumulated while laying out; fired by fireAbsChanges.
    private val absChanged = ArrayList<Pair<Instance, String>>()
    /**
     * Keys are compared by reference, so two instances are never merged just because equals
     * returns true.
     */
    private var boxes = IdentityHashMap<Instance, EditBox>()
    /**
     * Volatile, so a list replaced in dragTo or endDrag becomes visible across threads without
     * locking.
     */
    @Volatile private var guides: List<FloatArray> = emptyList()
}
