/*
 * Draws an icon by painting it once into a bitmap at the current bounds size, then drawing that
 * bitmap on every later call. Each draw builds a key from the painter, the size and the Ui
 * colours, and looks it up in an LRU cache that all instances share. On a miss it renders through
 * IconPainter onto a canvas mapped from the 24-unit grid, then stores the result.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.LruCache

/** A Drawable whose [painter] draws on a 24x24 grid; it is rasterised at the bounds' size
 *  and the bitmap is cached.
 *  - colours come from the [painter] together with [Ui.TEXT] / [Ui.PANEL] / [Ui.DIM];
 *  - alpha is applied at draw time, never by a re-render. */
class VectorIcon(private val painter: (IconPainter) -> Unit) : Drawable() {
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var alphaV = 255

    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width(); val h = b.height()
        // Empty bounds draw nothing, so createBitmap is never called with a zero size.
        if (w <= 0 || h <= 0) return
        // Cache key folds in the renderer's identity + size + the colours it'll paint with so
        // a theme change won't serve a stale tint.
        val key = "${System.identityHashCode(painter)}:$w:$h:${Ui.TEXT}:${Ui.PANEL}:${Ui.DIM}"
        // The get and the put are locked one at a time, not the render between them. Two draws can
        // render the same key, and the later put replaces the earlier one.
        val bmp = synchronized(cache) { cache.get(key) } ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bm ->
            val cc = Canvas(bm)
            val s = minOf(w, h) / 24f
            // For 48x30 bounds, s is 1.25, so the grid covers 30x30. It is shifted 9 right and 0
            // down to centre it.
            cc.translate((w - 24f * s) / 2f, (h - 24f * s) / 2f)
            cc.scale(s, s)
            painter(IconPainter(cc))
            synchronized(cache) { cache.put(key, bm) }
        }
        bmpPaint.alpha = alphaV
        c.drawBitmap(bmp, b.left.toFloat(), b.top.toFloat(), bmpPaint)
    }

    override fun setAlpha(alpha: Int) { alphaV = alpha }
    /**
     * Any filter passed in is discarded, so setColorFilter never changes the output.
     */
    override fun setColorFilter(cf: ColorFilter?) { /* tinted at raster time */ }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    /**
     * The intrinsic size is twice the 24-unit grid.
     */
    override fun getIntrinsicWidth() = 48
    override fun getIntrinsicHeight() = 48

    companion object {
        // 8 MB LRU of rendered bitmaps, sized by byte count, shared by every VectorIcon instance.
        private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
            // Weighing by byteCount makes the limit count pixel memory. A 48x48 ARGB_8888 icon
            // costs 9,216 bytes.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
