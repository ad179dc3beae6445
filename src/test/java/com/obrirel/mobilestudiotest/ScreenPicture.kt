/*
 * A picture of a screen under Robolectric's legacy graphics, which fills rectangles into a bitmap
 * but ignores the canvas's translation (decorView.draw would pile every view up at the origin) and
 * draws no text, paths or icons. So this walks the view tree and paints, at each view's place in
 * the window and clipped to its visible part: its background colour, a grey square for an image
 * or icon, a bar in the text's colour for each line of text, and the GL viewport's area (nothing is
 * drawn into it here) in a sky blue.
 */
package com.obrirel.mobilestudiotest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

object ScreenPicture {
    private const val SKY = 0xFF7FA7CF.toInt()
    private const val ICON = 0xFF8A919C.toInt()

    /** The picture of [root] and the views under it, [root]'s size. */
    fun of(root: View): Bitmap {
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        paint(Canvas(bmp), bmp, root)
        return bmp
    }

    private fun paint(c: Canvas, bmp: Bitmap, v: View) {
        val vis = Rect()
        if (v.visibility != View.VISIBLE || !v.getGlobalVisibleRect(vis)) return
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // Fills a rectangle given in the view's own coordinates, blending a translucent colour
        // over what lies under the rectangle's centre.
        fun fill(l: Int, t: Int, r: Int, b: Int, color: Int) {
            val rr = Rect(at[0] + l, at[1] + t, at[0] + r, at[1] + b)
            if (Color.alpha(color) == 0 || !rr.intersect(vis) || rr.isEmpty) return
            val under = bmp.getPixel(rr.centerX().coerceIn(0, bmp.width - 1), rr.centerY().coerceIn(0, bmp.height - 1))
            c.drawRect(rr, Paint().apply { this.color = over(color, under) })
        }
        colorOf(v.background)?.let { fill(0, 0, v.width, v.height, it) }
        when {
            v is SurfaceView -> fill(0, 0, v.width, v.height, SKY)
            v is ImageView && v.drawable != null ->
                fill(v.paddingLeft, v.paddingTop, v.width - v.paddingRight, v.height - v.paddingBottom, ICON)
            v is TextView -> {
                val shown = if (v.text.isNullOrEmpty()) v.hint ?: "" else v.text
                val color = if (v.text.isNullOrEmpty()) v.currentHintTextColor else v.currentTextColor
                val avail = v.width - v.totalPaddingLeft - v.totalPaddingRight
                val layout = v.layout
                val lines = if (layout == null) listOf(Triple(shown.length, 0, v.height - v.totalPaddingTop - v.totalPaddingBottom))
                    else (0 until layout.lineCount).map { Triple(layout.getLineEnd(it) - layout.getLineStart(it), layout.getLineTop(it), layout.getLineBottom(it)) }
                for ((chars, top, bottom) in lines) {
                    if (chars == 0) continue
                    val w = (chars * v.textSize * 0.5f).toInt().coerceAtMost(avail)
                    val left = v.totalPaddingLeft + when (v.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                        Gravity.CENTER_HORIZONTAL -> (avail - w) / 2
                        Gravity.RIGHT, Gravity.END -> avail - w
                        else -> 0
                    }
                    val h = bottom - top
                    fill(left, v.totalPaddingTop + top + h * 3 / 10, left + w, v.totalPaddingTop + bottom - h * 3 / 10, color)
                }
            }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) paint(c, bmp, v.getChildAt(i))
    }

    /** The fill colour of a plain, gradient or ripple background; null for others. */
    private fun colorOf(d: Drawable?): Int? = when (d) {
        is ColorDrawable -> d.color
        is GradientDrawable -> d.color?.defaultColor ?: d.colors?.firstOrNull()
        is LayerDrawable -> if (d.numberOfLayers > 0 && d.getId(0) != android.R.id.mask) colorOf(d.getDrawable(0)) else null
        else -> null
    }

    /** [top] laid over the opaque [under] by its alpha. */
    private fun over(top: Int, under: Int): Int {
        val a = Color.alpha(top) / 255f
        fun ch(s: Int) = ((((top shr s) and 0xFF) * a + ((under shr s) and 0xFF) * (1 - a)) + 0.5f).toInt() shl s
        return (0xFF shl 24) or ch(16) or ch(8) or ch(0)
    }
}
