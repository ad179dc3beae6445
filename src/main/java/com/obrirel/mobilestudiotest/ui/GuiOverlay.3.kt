/*
 * A custom Android View that paints GUI content over the studio scene. It draws floating plugin
 * panels stacked down the right edge, and BillboardGui elements anchored to 3D positions and
 * projected through the studio camera. Both paths hand a container's screen rectangle, a pixel
 * scale and a clip rectangle to drawChildren. They also append touchable rectangles to newHits.
 * The helpers at the end read typed properties with fallbacks and shrink or reshape layout boxes
 * by UIPadding and size-constraint children.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3

class GuiOverlay(context: Context) : View(context) {

    private val studio = Studio

    /**
     * Runtime in effect while drawing; drawPluginWidgets swaps in each panel's runtime and puts
     * the previous value back after that panel.
     */
    var rt: LuaRuntime? = null

    /** Rendered elements for touch hit-testing. */
    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)
    /**
     * Filled during drawing; plugin close buttons are recorded with kind 4 and the panel's own
     * runtime.
     */
    private var newHits = ArrayList<Hit>()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Pixels per dp; every fixed offset below is written in dp and multiplied by this.
     */
    private val density = resources.displayMetrics.density

    private var billboards: List<Instance> = emptyList()
    /**
     * Time in ms of the last billboard rescan; starting at 0 forces a scan on the first draw.
     */
    private var billboardScan = 0L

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
            val anchor: Vector3? = when {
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
        items.sortByDescending { it.third } // painter's algorithm: farthest billboard first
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

}
