/*
 * The slowly moving backdrop behind glass layouts (Glass.decorate) and the create-place overlay
 * (Create.begin): a deep three-colour gradient whose axis turns and drifts with the clock. Each draw
 * builds the gradient for the current time and asks for the next frame about 30 times a second,
 * which stops by itself once the drawable has no host.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.cos
import kotlin.math.sin

/** An animated gradient backdrop; it fills its bounds. */
class LiquidDrawable : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val next = Runnable { invalidateSelf() }

    override fun draw(c: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // One full turn of the gradient axis every 14 s; the midpoint wanders on a slower circle.
        val t = SystemClock.uptimeMillis() / 14000.0 * 2 * Math.PI
        val cx = b.exactCenterX() + (b.width() * 0.15 * sin(t * 0.7)).toFloat()
        val cy = b.exactCenterY() + (b.height() * 0.15 * cos(t * 0.5)).toFloat()
        val r = maxOf(b.width(), b.height()) * 0.6f
        val dx = (cos(t) * r).toFloat(); val dy = (sin(t) * r).toFloat()
        p.shader = LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy,
            intArrayOf(0xFF10243F.toInt(), 0xFF2C1B4D.toInt(), 0xFF0B4A5A.toInt()), null, Shader.TileMode.MIRROR)
        c.drawRect(b, p)
        unscheduleSelf(next); scheduleSelf(next, SystemClock.uptimeMillis() + 33)
    }

    override fun setAlpha(alpha: Int) { p.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
}
