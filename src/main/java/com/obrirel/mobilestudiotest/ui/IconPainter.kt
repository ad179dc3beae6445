/*
 * Draws small vector icons onto a supplied Canvas through one reusable Paint. The primitives
 * (filled and stroked rects, circles, lines, polygons, arcs, centered text and a horizontal
 * gradient) set style, color and shader on that Paint before each draw. The composite shapes are
 * built from those primitives or from direct Path and Canvas calls. Many composites use hardcoded
 * coordinates, so their final size and position come from whatever transform the caller has set on
 * the canvas. Because every call shares the one Paint, calls must run one after another.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface

// ---------- Вспомогательный «художник» поверх Canvas (декоративная графика) ----------
class IconPainter(val c: Canvas) {
    companion object {
        const val BLUE = 0xFF3B8BEB.toInt()
        const val DBLUE = 0xFF1F5FB0.toInt()
        const val LBLUE = 0xFF8EC9F5.toInt()
        const val DARK = 0xFF4A4F57.toInt()
        const val GRAY_L = 0xFFA6A5A9.toInt()
        const val GRAY_T = 0xFFDCDCDE.toInt()
        const val GRAY_R = 0xFF7D7C81.toInt()
        const val BROWN = 0xFFB07A3E.toInt()
        const val RED = 0xFFE5484D.toInt()
        const val YELLOW = 0xFFF2C230.toInt()
        const val GREEN = 0xFF4CB050.toInt()
        const val PURPLE = 0xFF9B6BE0.toInt()
        const val TEAL = 0xFF2BB3A6.toInt()
        const val DGREEN = 0xFF2E8B57.toInt()
        const val ORANGE = 0xFFF08A24.toInt()

        const val PAPER = 0xFFF1F3F6.toInt()
        const val GUI = 0xFF3FA66B.toInt()
        const val WHITE = 0xFFFFFFFF.toInt()
    }

    /**
     * This is a getter, so it reads Ui.TEXT again on every access rather than caching the value.
     */
    val fg get() = Ui.TEXT

    /**
     * Only the fields a method needs are reset per call. strokeWidth, textSize, typeface and
     * textAlign keep whatever the last call set.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

    fun rect(l: Float, t: Float, r: Float, b: Float, color: Int, rad: Float = 0f) {
        p.style = Paint.Style.FILL; p.color = color; p.shader = null
        if (rad > 0f) c.drawRoundRect(l, t, r, b, rad, rad, p) else c.drawRect(l, t, r, b, p)
    }
    fun srect(l: Float, t: Float, r: Float, b: Float, color: Int, w: Float = 1.5f, rad: Float = 0f) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null
        if (rad > 0f) c.drawRoundRect(l, t, r, b, rad, rad, p) else c.drawRect(l, t, r, b, p)
    }
    fun box(l: Float, t: Float, r: Float, b: Float, fillC: Int, strokeC: Int, w: Float = 1.3f, rad: Float = 1.5f) {
        rect(l, t, r, b, fillC, rad); srect(l, t, r, b, strokeC, w, rad)
    }
    fun circle(cx: Float, cy: Float, r: Float, color: Int) {
        p.style = Paint.Style.FILL; p.color = color; p.shader = null; c.drawCircle(cx, cy, r, p)
    }
    fun ring(cx: Float, cy: Float, r: Float, color: Int, w: Float = 1.5f) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null; c.drawCircle(cx, cy, r, p)
    }
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, w: Float = 1.6f) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null; c.drawLine(x1, y1, x2, y2, p)
    }
    /**
     * Reads xy as x,y pairs, and the loop guard drops a trailing odd value. Fewer than two values
     * throws ArrayIndexOutOfBoundsException at xy[0] or xy[1].
     */
    private fun path(xy: FloatArray, close: Boolean): Path = Path().apply {
        moveTo(xy[0], xy[1]); var i = 2; while (i + 1 < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
        if (close) close()
    }
    fun poly(color: Int, vararg xy: Float) {
        p.style = Paint.Style.FILL; p.color = color; p.shader = null; c.drawPath(path(xy, true), p)
    }
    fun spoly(color: Int, w: Float, vararg xy: Float) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null; c.drawPath(path(xy, true), p)
    }
    fun pline(color: Int, w: Float, vararg xy: Float) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null; c.drawPath(path(xy, false), p)
    }
    fun arc(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float, color: Int, w: Float = 1.6f) {
        p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w; p.shader = null
        c.drawArc(l, t, r, b, start, sweep, false, p)
    }
    fun pie(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float, color: Int) {
        p.style = Paint.Style.FILL; p.color = color; p.shader = null
        c.drawArc(l, t, r, b, start, sweep, true, p)
    }
    fun text(s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = true) {
        p.style = Paint.Style.FILL; p.color = color; p.shader = null; p.textSize = size
        p.textAlign = Paint.Align.CENTER; p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Centers the glyphs vertically on y, because ascent is negative and descent is positive.
        // For example, with ascent -7 and descent 2 the baseline is y + 2.5.
        val baseline = y - (p.descent() + p.ascent()) / 2f
        c.drawText(s, x, baseline, p)
    }
    fun gradientRect(l: Float, t: Float, r: Float, b: Float, c0: Int, c1: Int, rad: Float = 1.5f) {
        p.style = Paint.Style.FILL
        // Both gradient points share y = t, so color varies only from l to r. CLAMP holds c0 and
        // c1 past those ends.
        p.shader = LinearGradient(l, t, r, t, c0, c1, Shader.TileMode.CLAMP)
        c.drawRoundRect(l, t, r, b, rad, rad, p); p.shader = null
    }
    /**
     * The three faces meet at (cx, cy). With s = 10, k = 8.66, and the top rhombus spans y from
     * cy-10 to cy. The default colors carry the same values as GRAY_T, GRAY_L and GRAY_R.
     */
    fun cube(cx: Float, cy: Float, s: Float, top: Int = 0xFFDCDCDE.toInt(), left: Int = 0xFFA6A5A9.toInt(), right: Int = 0xFF7D7C81.toInt()) {
        val k = 0.866f * s
        poly(top, cx, cy - s, cx + k, cy - s / 2, cx, cy, cx - k, cy - s / 2)
        poly(left, cx - k, cy - s / 2, cx, cy, cx, cy + s, cx - k, cy + s / 2)
        poly(right, cx, cy, cx + k, cy - s / 2, cx + k, cy + s / 2, cx, cy + s)
    }
    /**
     * The outline is drawn after the fill and fold, and the band is drawn last so it covers the
     * outline's left edge.
     */
    fun page(band: Int, paper: Int = 0xFFF1F3F6.toInt()) {
        poly(paper, 5f, 2f, 15f, 2f, 19f, 6f, 19f, 22f, 5f, 22f)
        poly(0xFFB9BEC6.toInt(), 15f, 2f, 19f, 6f, 15f, 6f)
        spoly(0xFF8D939C.toInt(), 1f, 5f, 2f, 15f, 2f, 19f, 6f, 19f, 22f, 5f, 22f)
        rect(5f, 2f, 7.5f, 22f, band)
    }
    fun pageLines(color: Int) {
        line(9.5f, 9f, 16.5f, 9f, color, 1.4f); line(9.5f, 12.5f, 15f, 12.5f, color, 1.4f)
        line(9.5f, 16f, 16.5f, 16f, color, 1.4f); line(9.5f, 19.2f, 13.5f, 19.2f, color, 1.4f)
    }
    /**
     * The head is centered at cy-0.45s. The closed Bézier makes a rounded torso whose flat bottom
     * sits at cy+0.75s.
     */
    fun person(cx: Float, cy: Float, s: Float, color: Int) {
        circle(cx, cy - 0.45f * s, 0.32f * s, color)
        val path = Path().apply {
            moveTo(cx - 0.62f * s, cy + 0.75f * s)
            cubicTo(cx - 0.62f * s, cy + 0.05f * s, cx + 0.62f * s, cy + 0.05f * s, cx + 0.62f * s, cy + 0.75f * s)
            close()
        }
        p.style = Paint.Style.FILL; p.color = color; p.shader = null; c.drawPath(path, p)
    }
    /**
     * The six-point zigzag spans cy-s to cy+s vertically and ±0.55s horizontally.
     */
    fun bolt(cx: Float, cy: Float, s: Float, color: Int) {
        poly(color, cx + 0.15f * s, cy - s, cx - 0.55f * s, cy + 0.12f * s, cx - 0.02f * s, cy + 0.12f * s,
            cx - 0.20f * s, cy + s, cx + 0.55f * s, cy - 0.15f * s, cx + 0.02f * s, cy - 0.15f * s)
    }
    /**
     * The pentagon points right to x = 21. The white dot at 16.5 sits in the point, and the letter
     * is centered at (8.8, 12) through text().
     */
    fun tag(color: Int, letter: String) {
        poly(color, 3f, 7f, 15f, 7f, 21f, 12f, 15f, 17f, 3f, 17f)
        circle(16.5f, 12f, 1.2f, 0xFFFFFFFF.toInt())
        text(letter, 8.8f, 12f, 7f, 0xFFFFFFFF.toInt())
    }
    /**
     * Three overlapping circles form the bumps, and the rect fills the gap beneath them down to a
     * flat base at cy+0.52s.
     */
    fun cloud(cx: Float, cy: Float, s: Float, color: Int) {
        circle(cx - 0.45f * s, cy + 0.10f * s, 0.42f * s, color)
        circle(cx + 0.05f * s, cy - 0.20f * s, 0.55f * s, color)
        circle(cx + 0.55f * s, cy + 0.15f * s, 0.38f * s, color)
        rect(cx - 0.45f * s, cy + 0.10f * s, cx + 0.55f * s, cy + 0.52f * s, color)
    }
    fun speaker(color: Int) {
        poly(color, 3f, 9f, 7f, 9f, 12f, 4.5f, 12f, 19.5f, 7f, 15f, 3f, 15f)
        // Start -50 with sweep 100 covers the arc from -50° to +50° around the +x axis, so both
        // waves face right of the cone.
        arc(10f, 7f, 18f, 17f, -50f, 100f, color, 1.7f)
        arc(9f, 3.5f, 22f, 20.5f, -50f, 100f, color, 1.7f)
    }
    fun gear(cx: Float, cy: Float, r: Float, color: Int, hole: Int) {
        // Each of the 8 teeth is drawn upright and then rotated by i*45° around the center.
        // save/restore keeps each rotation from piling onto the next.
        repeat(8) { i ->
            c.save(); c.rotate(i * 45f, cx, cy)
            // With r = 10, a tooth runs from cy-11.5 to cy-6 and is 4 wide. The body circle at 8.2
            // covers its inner end.
            rect(cx - r * 0.20f, cy - r * 1.15f, cx + r * 0.20f, cy - r * 0.60f, color, r * 0.08f)
            c.restore()
        }
        // The hole is painted in the hole color rather than cut out, so it only looks empty if
        // that color matches the background.
        circle(cx, cy, 0.82f * r, color); circle(cx, cy, 0.36f * r, hole)
    }
    fun bulb(cx: Float, cy: Float, color: Int) {
        circle(cx, cy - 2f, 6.2f, color)
        rect(cx - 3f, cy + 2.5f, cx + 3f, cy + 7f, 0xFF9AA0A8.toInt(), 1f)
        line(cx - 2.6f, cy + 4.7f, cx + 2.6f, cy + 4.7f, 0xFF6E747C.toInt(), 0.8f)
    }
    fun magnifier(color: Int) {
        // The handle starts at about 6.36 from the ring's center (4.5·√2), so it begins just
        // outside the radius-6 ring.
        ring(10f, 10f, 6f, color, 2.2f); line(14.5f, 14.5f, 20.5f, 20.5f, color, 3f)
    }
    fun monitor(screen: Int) {
        rect(2.5f, 4f, 21.5f, 17f, 0xFF5A6270.toInt(), 1.5f); rect(4f, 5.5f, 20f, 15.5f, screen, 0.5f)
        rect(10f, 17f, 14f, 20f, 0xFF5A6270.toInt()); rect(7f, 19.5f, 17f, 21f, 0xFF5A6270.toInt(), 0.7f)
    }
    fun frame(fill: Int, stroke: Int) = box(3f, 5f, 21f, 19f, fill, stroke, 1.4f, 1.5f)
    fun arrowHead(x: Float, y: Float, angleDeg: Float, s: Float, color: Int) {
        // The tip sits at distance s from (x, y) along -y before rotation, so angle 0 points up
        // and 90 points right. The pivot is (x, y), which lies between tip and base.
        c.save(); c.rotate(angleDeg, x, y)
        poly(color, x, y - s, x + s * 0.9f, y + s * 0.6f, x - s * 0.9f, y + s * 0.6f); c.restore()
    }
    fun chain(color: Int) {
        c.save(); c.rotate(-40f, 12f, 12f)
        // The two links overlap between x 10.5 and 13.5, and the pair is tilted -40° around (12,
        // 12).
        srect(3.5f, 9f, 13.5f, 15f, color, 2f, 3f); srect(10.5f, 9f, 20.5f, 15f, color, 2f, 3f); c.restore()
    }
    fun picture(l: Float, t: Float, r: Float, b: Float) {
        rect(l, t, r, b, 0xFF8EC9F5.toInt(), 1f)
        // Peaks are placed as fractions of the box. For example, with l=0, r=20, t=0, b=10 the
        // first peak is at (7.6, 4.5) and the sun below is at (15, 3) with radius 2.
        poly(0xFF4CA65A.toInt(), l, b, l + (r - l) * 0.38f, t + (b - t) * 0.45f, l + (r - l) * 0.62f, b)
        poly(0xFF2F8A44.toInt(), l + (r - l) * 0.42f, b, l + (r - l) * 0.7f, t + (b - t) * 0.55f, r, b)
        circle(l + (r - l) * 0.75f, t + (b - t) * 0.30f, (r - l) * 0.10f, 0xFFFFD34D.toInt())
    }
}
