/*
 * Draws a round play/pause control: a filled disc, then one of three glyphs chosen by state, with
 * loading taking precedence over playing. set changes the state and calls invalidateSelf so the
 * host redraws.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Round button drawable: an accent disc with pause bars while playing or an arc while loading, otherwise a neutral disc with a play triangle. */
class PlayGlyph(private var playing: Boolean, private var loading: Boolean = false) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun set(play: Boolean, load: Boolean) { playing = play; loading = load; invalidateSelf() }

    override fun draw(c: Canvas) {
        val b = bounds
        // The radius fits the smaller side, so the disc stays round in non-square bounds.
        val r = minOf(b.width(), b.height()) / 2f
        val cx = b.exactCenterX(); val cy = b.exactCenterY()
        p.style = Paint.Style.FILL
        // idle: neutral disc blended from the panel color; active state keeps the accent fill
        p.color = if (playing || loading) Ui.ACCENT
            else Ui.blend(Ui.PANEL, if (Ui.LIGHT) 0xFF000000.toInt() else 0xFFFFFFFF.toInt(), 0.14f)
        c.drawCircle(cx, cy, r, p)
        // Glyph color is white on the accent disc; otherwise it is dark on light themes and white
        // on dark ones.
        p.color = if (playing || loading) 0xFFFFFFFF.toInt()
            else if (Ui.LIGHT) 0xFF222222.toInt() else 0xFFFFFFFF.toInt()
        if (loading) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = r * 0.16f
            val rr = r * 0.45f
            // A 270° open arc, leaving a quarter of the ring empty.
            c.drawArc(cx - rr, cy - rr, cx + rr, cy + rr, 0f, 270f, false, p)
        } else if (playing) {
            // Two bars inside a 2h square: with r = 50, w = 11 and h = 17, so each bar is 11 wide
            // and 34 tall, with 12 between them.
            val w = r * 0.22f; val h = r * 0.34f
            c.drawRect(cx - h, cy - h, cx - h + w, cy + h, p)
            c.drawRect(cx + h - w, cy - h, cx + h, cy + h, p)
        } else {
            // The triangle runs from cx − 0.6s to cx + s, so its tip sits farther from center than
            // its base; with r = 50, s = 21 and x spans cx − 12.6 to cx + 21.
            val s = r * 0.42f
            val path = Path().apply {
                moveTo(cx - s * 0.6f, cy - s); lineTo(cx + s, cy); lineTo(cx - s * 0.6f, cy + s); close()
            }
            c.drawPath(path, p)
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
