/*
 * Draws GUI instances onto a Canvas and answers touch queries against the rectangles in the hits
 * and scrolls lists. drawImage samples a region chosen by sourceRect, then picks one of five
 * ScaleType modes; slice mode goes to drawSliced. drawText settles the text size, the layout width
 * and the offsets first, then draws an optional letter stroke followed by the fill, which may
 * carry a gradient. imgPaint and the text layout's paint are shared between draws, so each draw
 * sets the paint state it needs and clears its shader afterwards. The hit queries scan the stored
 * lists; buttonAt and scrollAt return the last match, so later entries win.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.net.ImageLoader

class GuiOverlay(context: Context, private val studio: Studio) : View(context) {

    /**
     * Shared by drawImage and drawSliced. drawImage sets alpha and colorFilter on every call and
     * clears the shader after tiling, so one image's settings never carry over to the next.
     */
    private val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Multiplied with the caller's scale wherever offsets, text sizes or slice borders are turned
     * into screen pixels.
     */
    private val density = resources.displayMetrics.density
    /**
     * Order matters: buttonAt takes the last rectangle that contains the point.
     */
    private var hits = ArrayList<Hit>()
    private var scrolls = ArrayList<Scroll>()

    /** A hit-testable element, with the runtime it belongs to. */
    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?,
              val kind: Int)
    /**
     * scrollAt returns this for the last rect containing a point.
     */
    class Scroll(val inst: Instance, val rect: RectF,
                 val maxX: Float, val maxY: Float, val unit: Float)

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
        imgPaint.colorFilter = if (imageColor and 0xFFFFFF != 0xFFFFFF)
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
}
