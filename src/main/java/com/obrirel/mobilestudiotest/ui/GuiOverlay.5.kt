/*
 * Draws a tree of laid-out GUI instances onto an Android view and, while drawing, records
 * screen-space rects for later input handling: hits, scroll viewports, pick rects and edit boxes.
 * drawNode handles one node by applying rotation and group transparency, drawing its visuals
 * through drawObject, then recursing through drawChildren or drawScrolling with a narrowed clip.
 * drawScrolling sizes the scrolled canvas, lays out its children and draws a scrollbar. Colors
 * take 0–1 transparencies through alpha, and corners, gradients and strokes come from UICorner,
 * UIGradient and UIStroke children.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.min

class GuiOverlay(context: Context) : View(context) {

  /**
   * Only isPlaying is read here; while it is true, no edit boxes are recorded.
   */
  private val studio = Studio

  /**
   * Attached to every Hit recorded; may be null.
   */
  var rt: LuaRuntime? = null

  /** Screen-space hit record for input dispatch. */
  class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)

  /** ScrollingFrame viewport: pixel rect + max scroll + px per canvas unit. */
  class Scroll(val inst: Instance, val rect: RectF, val maxX: Float, val maxY: Float, val unit: Float)

  /** Screen-space rect of an editable object plus the area it was laid out in. */
  class EditBox(val rect: RectF, val area: RectF, val scale: Float, val inLayout: Boolean)

  /**
   * Both Paints are shared by every draw call, so each use sets the shader, color and width it
   * needs before drawing.
   */
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * Offsets are turned into pixels by multiplying by density and the node scale.
   */
  private val density = context.resources.displayMetrics.density

  /**
   * When this is the instance being drawn, and its AutoButtonColor is not false, a dark overlay is
   * drawn over its background.
   */
  private var pressed: Instance? = null

  private var newHits = ArrayList<Hit>()
  private var newScrolls = ArrayList<Scroll>()
  private var newPicks = ArrayList<Pair<Instance, RectF>>()
  /**
   * Keyed by identity, so two distinct instances that compare equal still get separate entries.
   */
  private var newBoxes = IdentityHashMap<Instance, EditBox>()

  /** Draws one node, records its hit, pick and edit rects, then draws its children. */
  private fun drawNode(canvas: Canvas, n: Node, clip: RectF) {
    val c = n.inst
    val r = n.rect
    setAbs(c, r)
    // A zero-size node that clips its descendants is skipped with its children, because nothing
    // inside could show; a ScrollingFrame is never skipped here.
    if ((r.width() <= 0 || r.height() <= 0) && c.className != "ScrollingFrame" &&
      c.get("ClipsDescendants") == true) return
    val rot = num(c, "Rotation", 0f)
    val groupT = if (c.className == "CanvasGroup") num(c, "GroupTransparency", 0f) else 0f
    // A near-invisible CanvasGroup hides its whole subtree; the 0.999 threshold absorbs float
    // error.
    if (groupT >= 0.999f) return
    // restoreToCount(save) at the end undoes the rotation, the alpha layer and any clipRect in one
    // step.
    val save = canvas.save()
    if (rot != 0f) canvas.rotate(rot, r.centerX(), r.centerY())
    if (groupT > 0.001f) {
      // GroupTransparency 0.25 gives layer alpha (0.75 * 255).toInt() = 191, applied to the node
      // and its children as one layer.
      canvas.saveLayerAlpha(r, ((1f - groupT) * 255).toInt())
    }
    drawObject(canvas, c, r, n.scale)
    // The inherited clip cuts this rect. Recorded rects ignore the canvas rotation.
    val visible = RectF(r).apply { if (!intersect(clip)) setEmpty() }
    if (n.area != null && !studio.isPlaying) {
      newBoxes[c] = EditBox(RectF(r), RectF(n.area), n.scale, n.inLayout)
    }
    if (!visible.isEmpty) {
      newPicks.add(c to RectF(r))
      // Kind 1 is TextBox, 0 other GuiButtons, 2 any other Active object; the order of tests
      // decides when more than one matches.
      if (c.className == "TextBox") newHits.add(Hit(c, visible, rt, 1))
      else if (c.isA("GuiButton")) newHits.add(Hit(c, visible, rt, 0))
      else if (c.get("Active") == true) newHits.add(Hit(c, visible, rt, 2))
    }
    if (c.className == "ScrollingFrame") drawScrolling(canvas, c, r, n.scale, clip)
    else {
      // With ClipsDescendants, children get a clip narrowed to this node's visible part and the
      // canvas is clipped to r; otherwise they inherit clip.
      val childClip = if (c.get("ClipsDescendants") == true)
        RectF(visible).apply { if (!intersect(clip)) setEmpty() } else clip
      if (c.get("ClipsDescendants") == true) canvas.clipRect(r)
      drawChildren(canvas, c, r, n.scale, childClip)
    }
    canvas.restoreToCount(save)
  }

  /** Lays out children on the scrolled canvas (growing it per AutomaticCanvasSize),
   *  draws them clipped to the viewport, then the scrollbar. */
  private fun drawScrolling(canvas: Canvas, c: Instance, r: RectF, scale: Float, clip: RectF) {
    // Pixels per offset unit: density 2 and scale 1.5 give 3.
    val unit = density * scale
    var cs = udim(c["CanvasSize"] ?: UDim2(0f, 0, 2f, 0))
    // The canvas is never smaller than the viewport: a 300 px tall frame with Y scale 2 gets ch =
    // 600.
    var cw = max(cs.xs * r.width() + cs.xo * unit, r.width())
    var ch = max(cs.ys * r.height() + cs.yo * unit, r.height())
    val auto = enumOf(c, "AutomaticCanvasSize", 0)
    val pos0 = (c["CanvasPosition"] as? Vector2) ?: Vector2(0f, 0f)
    // A function, because cw and ch may grow below; CanvasPosition shifts the canvas up and left.
    fun canvasRect() = RectF(r.left - pos0.x * unit, r.top - pos0.y * unit,
      r.left - pos0.x * unit + cw, r.top - pos0.y * unit + ch)
    var nodes = layoutChildren(c, padded(c, canvasRect(), scale), scale)
    // AutomaticCanvasSize 1 grows width, 2 height, 3 both. The canvas only grows, and the children
    // are laid out again once on the enlarged canvas.
    if (auto != 0 && nodes.isNotEmpty()) {
      val ca = canvasRect()
      val bottom = nodes.maxOf { it.rect.bottom } - ca.top +
        (child(c, "UIPadding")?.let { (it["PaddingBottom"] as? UDim)?.offset?.times(unit) } ?: 0f)
      val right = nodes.maxOf { it.rect.right } - ca.left
      var changed = false
      if ((auto == 2 || auto == 3) && bottom > ch) { ch = bottom; changed = true }
      if ((auto == 1 || auto == 3) && right > cw) { cw = right; changed = true }
      if (changed) nodes = layoutChildren(c, padded(c, canvasRect(), scale), scale)
    }
    // Example: ch 600 in a 300 px viewport gives maxY 300 px, stored in Scroll as 150 units when
    // unit is 2, matching CanvasPosition units.
    val maxX = max(0f, cw - r.width())
    val maxY = max(0f, ch - r.height())
    val vis = RectF(r).apply { if (!intersect(clip)) setEmpty() }
    // Recorded only when the viewport is visible, scrolling is not disabled and content overflows.
    if (!vis.isEmpty && c.get("ScrollingEnabled") != false && (maxX > 0 || maxY > 0))
      newScrolls.add(Scroll(c, vis, maxX / unit, maxY / unit, unit))
    canvas.save()
    canvas.clipRect(r)
    // Children take vis as their clip, so their hits are cut to the viewport.
    for (ch0 in nodes) drawNode(canvas, ch0, vis)
    canvas.restore()
    val th = (num(c, "ScrollBarThickness", 12f) * unit * 0.5f)
    val bt = num(c, "ScrollBarImageTransparency", 0f)
    if (maxY > 0 && th > 0 && bt < 1f) {
      // The thumb shrinks with the visible fraction: 300 / 600 gives barH 150. A CanvasPosition.y
      // of 75 units at unit 2 is 150 / 300 = 0.5 of the track, so ty = top + 75.
      val barH = r.height() * (r.height() / ch)
      val ty = r.top + (r.height() - barH) * (pos0.y * unit / maxY).coerceIn(0f, 1f)
      fill.shader = null
      // Even at transparency 0 the bar stays 30% transparent.
      fill.color = alpha(colorOf(c["ScrollBarImageColor3"], 0xFF000000.toInt()), 0.3f + 0.7f * bt)
      canvas.drawRoundRect(r.right - th - density * 2, ty, r.right - density * 2, ty + barH,
        th / 2, th / 2, fill)
    }
  }

  private fun colorOf(v: Any?, def: Int): Int = if (v is Color3) v.toArgb() else def
  /** Keep base ARGB alpha but apply a 0-1 transparency. */
  private fun alpha(c: Int, transparency: Float): Int {
    // Base alpha 255 with transparency 0.25 gives 191. A translucent base scales in proportion.
    val a = ((1f - transparency.coerceIn(0f, 1f)) * (c ushr 24 and 0xFF)).toInt()
    return (a shl 24) or (c and 0xFFFFFF)
  }

  /** Radius of a UICorner as a scale-aware pixel offset. */
  private fun cornerOf(c: Instance, r: RectF, scale: Float): Float {
    val corner = child(c, "UICorner") ?: return 0f
    val rUd = corner["CornerRadius"]
    // Scale of the shorter side plus offset, or 8 units when CornerRadius is missing. It is capped
    // at half the shorter side, so offset 30 on a 100x40 rect at density 1 gives 20.
    val px = if (rUd is UDim) rUd.scale * min(r.width(), r.height()) + rUd.offset * density * scale
    else density * 8f * scale
    return px.coerceIn(0f, min(r.width(), r.height()) / 2f)
  }

  private fun gradientShader(g: Instance, r: RectF, baseTransparency: Float): Shader {
    val cseq = g["Color"] as? ColorSequence
    val tseq = g["Transparency"] as? NumberSequence
    // Stops are 0, 1 and every key time of both sequences, deduplicated and sorted so both
    // sequences are sampled at each key.
    val times = (listOf(0f, 1f) + (cseq?.keys?.map { it.time } ?: emptyList()) +
      (tseq?.keys?.map { it.time } ?: emptyList())).distinct().sorted()
    fun colorAt(t: Float) = cseq?.keys?.let { ks ->
      if (ks.isEmpty()) Color3(1f, 1f, 1f) else run {
        // Finds the first segment ending at or after t and interpolates. A t before the first key
        // clamps f to 0, and a t past the last key returns the last color. A missing or empty
        // sequence yields white.
        for (i in 0 until ks.size - 1) if (t <= ks[i + 1].time) {
          val a = ks[i]; val b = ks[i + 1]
          val f = if (b.time > a.time) (t - a.time) / (b.time - a.time) else 0f
          return@let a.color.lerp(b.color, f.coerceIn(0f, 1f))
        }
        ks.last().color
      }
    } ?: Color3(1f, 1f, 1f)
    fun transAt(t: Float) = tseq?.keys?.let { ks ->
      if (ks.isEmpty()) 0f else run {
        for (i in 0 until ks.size - 1) if (t <= ks[i + 1].time) {
          val a = ks[i]; val b = ks[i + 1]
          val f = if (b.time > a.time) (t - a.time) / (b.time - a.time) else 0f
          return@let a.value + (b.value - a.value) * f.coerceIn(0f, 1f)
        }
        ks.last().value
      }
    } ?: 0f
    val colors = times.map { t -> alpha(colorAt(t).toArgb(),
      1f - (1f - baseTransparency) * (1f - transAt(t))) }.toIntArray()
    val rot = Math.toRadians(num(g, "Rotation", 0f).toDouble())
    val dx = kotlin.math.cos(rot).toFloat(); val dy = kotlin.math.sin(rot).toFloat()
    val off = (g["Offset"] as? Vector2) ?: Vector2(0f, 0f)
    // Half the rect's extent along the gradient direction, so the ends reach the edges; at
    // Rotation 0 it is width / 2. Offset moves the center by a fraction of the size.
    val len = (kotlin.math.abs(r.width() * dx) + kotlin.math.abs(r.height() * dy)) / 2f
    val cx = r.centerX() + off.x * r.width()
    val cy = r.centerY() + off.y * r.height()
    return LinearGradient(cx - dx * len, cy - dy * len, cx + dx * len, cy + dy * len,
      colors, times.toFloatArray(), Shader.TileMode.CLAMP)
  }

  private fun drawObject(canvas: Canvas, c: Instance, r: RectF, scale: Float) {
    val bgT = num(c, "BackgroundTransparency", 0f)
    val corner = cornerOf(c, r, scale)
    // Only the first enabled UIGradient and UIStroke are used.
    val gradient = c.children.firstOrNull { it.className == "UIGradient" && it.get("Enabled") != false }
    // UIStroke outlines the frame unless it applies to the text (ApplyStrokeMode 0)
    val uiStroke = c.children.firstOrNull { it.className == "UIStroke" && it.get("Enabled") != false }
    // A text-mode stroke is passed to drawText instead of outlining the frame.
    val textStroke = uiStroke != null && isText(c) && enumOf(uiStroke, "ApplyStrokeMode", 0) == 0
    if (bgT < 1f) {
      fill.color = alpha(colorOf(c["BackgroundColor3"], 0xFFA3A2A5.toInt()), bgT)
      fill.shader = gradient?.let { gradientShader(it, r, bgT) }
      if (corner > 0) canvas.drawRoundRect(r, corner, corner, fill)
      else canvas.drawRect(r, fill)
      fill.shader = null
      if (pressed === c && c["AutoButtonColor"] != false) {
        // Black at alpha 0x40, about a quarter opaque.
        fill.color = 0x40000000
        if (corner > 0) canvas.drawRoundRect(r, corner, corner, fill) else canvas.drawRect(r, fill)
      }
      // Roblox draws the frame border outside (Outline) or inside the frame
      val bw = num(c, "BorderSizePixel", 0f) * scale
      // A border is drawn only without rounded corners or a UIStroke. With BorderMode 0, m moves
      // the stroke outside, 1 centers it on the edge, and other values move it inside; bw 2 at
      // density 2 gives width 4 and m 2.
      if (bw > 0 && corner == 0f && uiStroke == null) {
        stroke.shader = null
        stroke.color = alpha(colorOf(c["BorderColor3"], 0xFF1B2A35.toInt()), bgT)
        stroke.strokeWidth = bw * density
        val m = when (enumOf(c, "BorderMode", 0)) { 0 -> bw * density / 2f; 1 -> 0f; else -> -bw * density / 2f }
        canvas.drawRect(r.left - m, r.top - m, r.right + m, r.bottom + m, stroke)
      }
    }
    // The stroke is drawn even when the background is fully transparent.
    if (uiStroke != null && !textStroke) {
      val t = num(uiStroke, "Thickness", 1f) * density * scale
      stroke.shader = null
      stroke.color = alpha(colorOf(uiStroke["Color"], 0xFF000000.toInt()),
        num(uiStroke, "Transparency", 0f))
      stroke.strokeWidth = t
      // rect pushed out by t/2 so the stroke lies just outside the frame
      stroke.strokeJoin = Paint.Join.ROUND
      val sr = RectF(r.left - t / 2, r.top - t / 2, r.right + t / 2, r.bottom + t / 2)
      // The radius grows by t/2 so the outline stays concentric with the fill.
      if (corner > 0) canvas.drawRoundRect(sr, corner + t / 2, corner + t / 2, stroke)
      else canvas.drawRect(sr, stroke)
    }
    if (c.className == "ImageLabel" || c.className == "ImageButton") drawImage(canvas, c, r, corner, scale)
    // Text is drawn in the padded rect, and it gets the gradient only when there is no visible
    // background to carry it.
    if (isText(c)) drawText(canvas, c, padded(c, r, scale), scale, if (textStroke) uiStroke else null,
      if (bgT >= 1f) gradient else null)
  }

}
