/*
 * Builds torso and limb texture atlases from one clothing template bitmap. drawTorso fills a
 * 388×272 canvas, and drawLimb fills a 264×284 canvas using the template columns in LEFT or RIGHT.
 * Each call wraps the template in a TplImage, which turns template coordinates into source pixels.
 * It then paints rectangular faces, one rotated top face and triangular end caps at fixed
 * destination positions. The shared Paint carries a shader only during each draw and is reset to
 * null afterwards.
 */
package com.obrirel.mobilestudiotest.engine

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * Draws a classic 585×559 clothing wrap template onto limb and torso
 * texture atlases, sampling template regions through `BitmapShader`s.
 */
object ClothingCompositor {

    /** Limb atlas size. */
    const val LIMB_W = 264
    const val LIMB_H = 284
    /** Torso atlas size. */
    const val TORSO_W = 388
    const val TORSO_H = 272

    // ------------------------------------------------------------------
    // Template source: one bitmap, any size, PER-AXIS scaled to canonical
    // 585×559 coordinates via its actual width/height, so 585×559
    // resamples identically (scale 1) and other sizes stretch both axes
    // onto the same layout. Sampled through clamped BitmapShaders, so face
    // edges continue outside their exact source rects.
    // ------------------------------------------------------------------

    const val TPL_W = 585
    const val TPL_H = 559

    private class TplImage(src: Bitmap) {
        /**
         * Template units per source pixel: a 1170×1118 bitmap gives 2 on both axes, while a
         * 585×1118 bitmap gives sx 1 and sy 2.
         */
        val sx = src.width / TPL_W.toFloat()
        val sy = src.height / TPL_H.toFloat()
        val bmp = src
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /** Filtered strip: scaled copy of the template-space rect
         *  (sx,sy,w,h), drawn at (dx,dy) with a PAD bleed. */
        fun face(c: Canvas, sx: Float, sy: Float, w: Float, h: Float, dx: Float, dy: Float) {
            // The cut is clamped inside the bitmap and kept at least 1×1, so createBitmap always
            // gets a valid rectangle. At scale 1, x 560 with width 64 is cut to 25 pixels.
            val x = (this.sx * sx).toInt().coerceIn(0, bmp.width - 1)
            val y = (this.sy * sy).toInt().coerceIn(0, bmp.height - 1)
            val pw = (this.sx * w).toInt().coerceIn(1, bmp.width - x)
            val ph = (this.sy * h).toInt().coerceIn(1, bmp.height - y)
            val cut = Bitmap.createBitmap(bmp, x, y, pw, ph)
            val sh = BitmapShader(cut, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val m = Matrix()
            // Stretches the cut back to w×h destination units, so a 25-pixel cut still covers the
            // full 64. The translate places its origin at (dx, dy).
            m.setScale(w / pw, h / ph)
            m.postTranslate(dx, dy)
            sh.setLocalMatrix(m); paint.shader = sh
            // The rect reaches PAD beyond each edge, and the CLAMP shader fills that border with
            // repeated edge pixels.
            c.drawRect(RectF(dx - PAD, dy - PAD, dx + w + PAD, dy + h + PAD), paint)
            paint.shader = null
        }

        /** Sideways 64×64 top face: template region drawn back rotated
         *  90° CCW so it lands upright. */
        fun rotatedTop(c: Canvas, sx: Float, sy: Float, dx: Float, dy: Float) {
            val x = (this.sx * sx).toInt().coerceIn(0, bmp.width - 1)
            val y = (this.sy * sy).toInt().coerceIn(0, bmp.height - 1)
            val pw = (this.sx * 64f).toInt().coerceIn(1, bmp.width - x)
            val ph = (this.sy * 64f).toInt().coerceIn(1, bmp.height - y)
            val cut = Bitmap.createBitmap(bmp, x, y, pw, ph)
            val sh = BitmapShader(cut, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // Map cut top-left → output bottom-left, cut top-right → output
            // top-left, cut bottom-left → output bottom-right.
            val src = floatArrayOf(0f, 0f, pw.toFloat(), 0f, 0f, ph.toFloat())
            val dst = floatArrayOf(dx, dy + 64f, dx, dy, dx + 64f, dy + 64f)
            // Three point pairs define an affine map, so this single matrix both rotates the cut
            // and scales it from pw×ph to 64×64.
            val m = Matrix(); m.setPolyToPoly(src, 0, dst, 0, 3)
            sh.setLocalMatrix(m); paint.shader = sh
            c.drawRect(RectF(dx - PAD, dy - PAD, dx + 64f + PAD, dy + 64f + PAD), paint)
            paint.shader = null
        }

        /** End cap: 4 triangles fanning from the rect centre, each textured
         *  from one template row between the given x positions. */
        fun cap(c: Canvas, l: Float, t: Float, r: Float, b: Float, row: Float,
                top: Pair<Float, Float>, right: Pair<Float, Float>,
                bottom: Pair<Float, Float>, left: Pair<Float, Float>) {
            // Samples the whole bitmap instead of a cut. Texture coordinates are therefore
            // template units times this.sx and this.sy.
            val sh = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = sh
            val cx = (l + r) / 2f
            val cy = (t + b) / 2f
            fun tri(ax: Float, ay: Float, bx: Float, by: Float, u0: Float, u1: Float) {
                val um = (u0 + u1) / 2f
                val verts = floatArrayOf(ax, ay, bx, by, cx, cy)
                // All three texture points lie on one template row, so each triangle smears a
                // one-pixel line toward the centre. The outer edge spans u0..u1, and the centre
                // takes their midpoint.
                val tex = floatArrayOf(
                    u0 * sx, row * sy, u1 * sx, row * sy, um * sx, row * sy)
                // Here 6 counts floats, not vertices: three x,y pairs make one triangle.
                c.drawVertices(Canvas.VertexMode.TRIANGLES, 6,
                    verts, 0, tex, 0, null, 0, null, 0, 0, paint)
            }
            tri(l, t, r, t, top.first, top.second)          // top edge      → "top" face texture
            tri(r, t, r, b, right.first, right.second)      // right edge    → "right" face texture
            tri(r, b, l, b, bottom.second, bottom.first)    // bottom edge   → "bottom" (crop mirrored)
            tri(l, b, l, t, left.second, left.first)        // left edge     → "left" face texture
            paint.shader = null
        }
    }

    /**
     * Bleed in atlas pixels drawn past every face edge.
     */
    private const val PAD = 2f

    // ------------------------------------------------------------------
    // torso
    // ------------------------------------------------------------------

    fun drawTorso(c: Canvas, tpl: Bitmap) {
        val t = TplImage(tpl)
        // Arguments are template x, y, width and height, then the destination x and y. Sizes stay
        // the same in the atlas, so only the source is rescaled.
        t.face(c, 231f, 74f, 128f, 128f, 2f, 74f)     // front
        // Faces touch (front ends at x 130, where right begins), so each later face paints over
        // the previous face's bleed. Changing the call order changes which colours win at the
        // seams.
        t.face(c, 361f, 74f,  64f, 128f, 130f, 74f)   // right
        t.face(c, 427f, 74f, 128f, 128f, 194f, 74f)   // back
        t.face(c, 165f, 74f,  64f, 128f, 322f, 74f)   // left
        t.face(c, 231f,  8f, 128f,  64f,   2f,  10f)  // top
        t.face(c, 231f, 204f, 128f, 64f,   2f, 202f)  // bottom
        // end caps, sampled along template row 170
        t.cap(c, 134f, 206f, 198f, 238f, 170f,
            555f to 427f, 361f to 425f, 231f to 359f, 229f to 165f)
        // This cap sits at the opposite end and swaps the top and bottom spans of the first cap,
        // putting front along its top edge instead of back.
        t.cap(c, 134f, 38f, 198f, 70f, 170f,
            231f to 359f, 361f to 425f, 555f to 427f, 229f to 165f)
    }

    // ------------------------------------------------------------------
    // limbs (arm/leg share layout)
    // ------------------------------------------------------------------

    class Limb(val front: Float, val left: Float, val back: Float, val right: Float,
               val up: Float, val down: Float)

    /** Template x positions of each limb's six 64-wide faces. */
    val LEFT = Limb(308f, 374f, 440f, 506f, 308f, 308f)
    /**
     * In both layouts the faces lie 66 template pixels apart, a 64-wide face plus 2. Front, up and
     * down share one column.
     */
    val RIGHT = Limb(217f, 19f, 85f, 151f, 217f, 217f)

    fun drawLimb(c: Canvas, tpl: Bitmap, l: Limb) {
        val t = TplImage(tpl)
        // side wrap: right → front → left → back
        t.face(c, l.right, 355f, 64f, 112f,   2f, 66f)
        t.face(c, l.front, 355f, 64f, 112f,  66f, 66f)
        t.face(c, l.left,  355f, 64f, 112f, 130f, 66f)
        t.face(c, l.back,  355f, 64f, 112f, 194f, 66f)
        // 16px strips from the row below the sides
        t.face(c, l.right, 467f, 64f, 16f,   2f, 218f)
        t.face(c, l.front, 467f, 64f, 16f,  66f, 218f)
        t.face(c, l.left,  467f, 64f, 16f, 130f, 218f)
        /**
         * The back strip drops to y 238 because the down face occupies x 198–262 on the 218 row.
         */
        t.face(c, l.back,  467f, 64f, 16f,   2f, 238f)
        t.face(c, l.down,  485f, 64f, 64f, 198f, 218f)          // down face
        t.rotatedTop(c, l.up, 289f, 2f, 2f)
        // end caps, sampled along template rows 416 and 467
        t.cap(c, 2f, 182f, 34f, 214f, 416f,
            (l.back + 64f) to l.back, (l.left + 64f) to l.left,
            l.front to (l.front + 64f), l.right to (l.right + 64f))
        /**
         * Samples row 467, the first row of the 16-pixel strips, and reverses the front and back
         * spans used by the first cap.
         */
        t.cap(c, 38f, 182f, 70f, 214f, 467f,
            l.front to (l.front + 64f), l.left to (l.left + 64f),
            (l.back + 64f) to l.back, (l.right + 64f) to l.right)
    }
}
