/*
 * Converts GUI instance trees into pixel rectangles and draws them on an Android View.
 * drawChildren insets the parent area by its padding, gets positioned child nodes from
 * layoutChildren and passes each to drawNode. layoutChildren uses the first grid, list, page or
 * table layout child, or else each child's own Position. It asks sizeOf for every child's size.
 * For AutomaticSize containers sizeOf calls layoutChildren again, so sizing and layout recurse
 * down the tree. Every offset becomes pixels as offset × density × the UIScale product carried
 * down by scaleFor.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.TextPaint
import android.view.View
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class GuiOverlay(context: Context) : View(context) {

    /**
     * Display density turns offset units into pixels, so offsets keep their physical size across
     * screens.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * Shared by every text measurement in sizeOf, which sets its typeface and size before
     * measuring so settings from an earlier node never carry over.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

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
            child(c, "UIPadding")?.let { pp -> cw += ((pp["PaddingRight"] as? UDim)?.offset ?: 0f) * density * scale; ch += ((pp["PaddingBottom"] as? UDim)?.offset ?: 0f) * density * scale }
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
            0 -> kids.sortedWith { a, b -> a.name.compareTo(b.name) }              // Name
            // A missing or non-numeric LayoutOrder counts as 0.
            2 -> kids.sortedWith { a, b -> ((a["LayoutOrder"] as? Number)?.toInt() ?: 0).compareTo((b["LayoutOrder"] as? Number)?.toInt() ?: 0) }  // LayoutOrder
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
        return out.map { Node(it.inst, it.rect, it.scale, area, inLayout) }.sortedBy { (it.inst["ZIndex"] as? Number)?.toInt() ?: 1 }
    }

    private fun drawChildren(canvas: Canvas, parent: Instance, area: RectF, scale: Float, clip: RectF) {
        // Children are laid out inside the padded inset, not the raw area.
        val pad = padded(parent, area, scale)
        for (n in layoutChildren(parent, pad, scale)) drawNode(canvas, n, clip)
    }
}
