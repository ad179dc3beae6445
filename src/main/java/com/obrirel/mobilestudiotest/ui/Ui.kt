/*
 * The small toolkit every panel builds its views with: dp sizes and LinearLayout params, the theme
 * colours copied out of the current core/Theme by applyTheme, colour blending, and builders for
 * text views, input fields, panel headers, buttons, ripple backgrounds, dividers and the two small
 * drawables of the Properties panel. Everything is plain Android views made in code; the colours
 * are plain vars, so a view built after a theme change picks up the new colours.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obrirel.mobilestudiotest.core.Theme
import com.obrirel.mobilestudiotest.model.Instance

/**
 * Shared UI helpers and the live theme colours. The colours are read at the moment a view is built
 * or drawn (VectorIcon even puts them into its cache key), so they must stay vars, never consts.
 */
object Ui {
    /** The theme the colours below were copied from; the script editor reads its syntax colours. */
    var theme: Theme = Theme.DARK; private set
    /** True for a light theme: icons, discs and chips pick darker strokes on it. */
    var LIGHT = false; private set
    var PANEL = 0; private set
    var HEADER = 0; private set
    var TEXT = 0; private set
    var DIM = 0; private set
    var ACCENT = 0; private set
    var HOVER = 0; private set
    var BORDER = 0; private set
    var EDITOR_BG = 0; private set
    var EDITOR_TEXT = 0; private set
    var EDITOR_GUTTER = 0; private set
    /** Store-card background. Theme has no slot for it: the panel moved 6% toward the text colour. */
    var CARD = 0; private set

    init { applyTheme(theme) }

    /** Makes [t] the current theme. Views already built keep their colours until rebuilt. */
    fun applyTheme(t: Theme) {
        theme = t; LIGHT = t.light
        PANEL = t.panel; HEADER = t.header; TEXT = t.text; DIM = t.dim; ACCENT = t.accent
        HOVER = t.hover; BORDER = t.border
        EDITOR_BG = t.editorBg; EDITOR_TEXT = t.editorText; EDITOR_GUTTER = t.editorGutter
        CARD = blend(t.panel, t.text, 0.06f)
    }

    /** [v] dp in whole pixels, rounded. */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** LinearLayout params; -1 and -2 are MATCH_PARENT and WRAP_CONTENT. */
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

    /** Each ARGB channel moved the fraction [t] of the way from [a] to [b]. */
    fun blend(a: Int, b: Int, t: Float): Int {
        fun ch(s: Int) = (((a shr s) and 0xFF) + (((b shr s) and 0xFF) - ((a shr s) and 0xFF)) * t + 0.5f).toInt() shl s
        return ch(24) or ch(16) or ch(8) or ch(0)
    }

    /** A single-line label; callers turn isSingleLine off where the text should wrap. */
    fun text(ctx: Context, text: CharSequence, sizeSp: Float, color: Int = TEXT, bold: Boolean = false) =
        TextView(ctx).apply {
            this.text = text; textSize = sizeSp; setTextColor(color); isSingleLine = true
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /** A single-line field on the theme's input colour, with a thin border. */
    fun input(ctx: Context, text: String, hint: String = "") = EditText(ctx).apply {
        setText(text); this.hint = hint; isSingleLine = true; textSize = 14f
        setTextColor(TEXT); setHintTextColor(DIM)
        background = GradientDrawable().apply {
            setColor(theme.input); setStroke(dp(ctx, 1f), BORDER); cornerRadius = dp(ctx, 4f).toFloat()
        }
        setPadding(dp(ctx, 8f), dp(ctx, 6f), dp(ctx, 8f), dp(ctx, 6f))
    }

    /**
     * A panel's title bar: the icon, then the bold title, which takes the spare width, so views the
     * caller adds afterwards sit at the right end.
     */
    fun header(ctx: Context, title: String, icon: Drawable?) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(HEADER); minimumHeight = dp(ctx, 32f)
        setPadding(dp(ctx, 8f), 0, dp(ctx, 4f), 0)
        if (icon != null) addView(ImageView(ctx).apply { setImageDrawable(icon) },
            lp(dp(ctx, 16f), dp(ctx, 16f)).apply { rightMargin = dp(ctx, 6f) })
        addView(text(ctx, title, 13f, TEXT, true), lp(0, -2, 1f))
    }

    /** A square icon button [sizeDp] wide; it carries its own layout params. */
    fun iconButton(ctx: Context, icon: Drawable, sizeDp: Float = 32f, onClick: () -> Unit) = ImageView(ctx).apply {
        setImageDrawable(icon); scaleType = ImageView.ScaleType.FIT_CENTER
        val pad = dp(ctx, sizeDp * 0.2f)
        setPadding(pad, pad, pad, pad)
        background = rippleBg(ctx, 0, 4f)
        layoutParams = lp(dp(ctx, sizeDp), dp(ctx, sizeDp))
        setOnClickListener { onClick() }
    }

    /** Icon and label in a row on a rounded [bg] (0 for none), content centred. */
    fun iconTextButton(ctx: Context, icon: Drawable, label: String, bg: Int = HEADER, onClick: () -> Unit) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(dp(ctx, 10f), dp(ctx, 6f), dp(ctx, 10f), dp(ctx, 6f))
            background = rippleBg(ctx, bg, 4f)
            addView(ImageView(ctx).apply { setImageDrawable(icon) },
                lp(dp(ctx, 18f), dp(ctx, 18f)).apply { rightMargin = dp(ctx, 6f) })
            addView(text(ctx, label, 12f))
            setOnClickListener { onClick() }
        }

    /** A text button: white label on a rounded [color] fill. */
    fun button(ctx: Context, label: String, color: Int = ACCENT, onClick: () -> Unit) =
        text(ctx, label, 13f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 14f), dp(ctx, 8f), dp(ctx, 14f), dp(ctx, 8f))
            background = rippleBg(ctx, color, 4f)
            setOnClickListener { onClick() }
        }

    /** A key of the script editor's symbol strip: [label] in monospace on a flat ripple. */
    fun smallIconButton(ctx: Context, label: String, onClick: () -> Unit) = text(ctx, label, 13f).apply {
        typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER; minWidth = dp(ctx, 36f)
        setPadding(dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f))
        background = rippleBg(ctx, 0, 4f)
        setOnClickListener { onClick() }
    }

    /** A grid cell: the icon (child 0) above the label (child 1, a TextView). */
    fun toolButton(ctx: Context, icon: Drawable?, label: String, onClick: () -> Unit) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setPadding(dp(ctx, 4f), dp(ctx, 4f), dp(ctx, 4f), dp(ctx, 4f))
        addView(ImageView(ctx).apply { setImageDrawable(icon) }, lp(dp(ctx, 28f), dp(ctx, 28f)))
        addView(text(ctx, label, 11f).apply { gravity = Gravity.CENTER }, lp(-1, -2).apply { topMargin = dp(ctx, 3f) })
        setOnClickListener { onClick() }
    }

    /** A [color] fill with [radiusDp] corners that ripples when pressed; color 0 is a bare ripple. */
    fun rippleBg(ctx: Context, color: Int, radiusDp: Float = 0f): Drawable {
        val r = dp(ctx, radiusDp).toFloat()
        val fill = GradientDrawable().apply { setColor(color); cornerRadius = r }
        val mask = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = r }
        return RippleDrawable(ColorStateList.valueOf((TEXT and 0xFFFFFF) or 0x33000000), fill, mask)
    }

    /** The icon of [inst]'s class. */
    fun icon(ctx: Context, inst: Instance): Drawable = Icons.instance(ctx, inst.className)

    /** A one-pixel line in the border colour, with its own params: upright when [vertical]. */
    fun divider(ctx: Context, vertical: Boolean) = View(ctx).apply {
        setBackgroundColor(BORDER)
        layoutParams = if (vertical) lp(1, -1) else lp(-1, 1)
    }

    /** A context for PopupMenus: the app's popup style when it has one, else the theme's Material one. */
    fun popupContext(ctx: Context): Context = ContextThemeWrapper(ctx,
        Glass.popup(ctx, if (LIGHT) android.R.style.Theme_Material_Light else android.R.style.Theme_Material))

    /** A fold arrow: pointing down when [expanded], right otherwise. The caller sets the bounds. */
    class ArrowDrawable(private val expanded: Boolean, color: Int) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        override fun draw(c: Canvas) {
            val b = bounds
            val s = minOf(b.width(), b.height()) * 0.3f
            val cx = b.exactCenterX(); val cy = b.exactCenterY()
            val path = Path()
            if (expanded) { path.moveTo(cx - s, cy - s * 0.5f); path.lineTo(cx + s, cy - s * 0.5f); path.lineTo(cx, cy + s * 0.7f) }
            else { path.moveTo(cx - s * 0.5f, cy - s); path.lineTo(cx - s * 0.5f, cy + s); path.lineTo(cx + s * 0.7f, cy) }
            path.close()
            c.drawPath(path, p)
        }

        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /** A check box: an accent square with a white tick when [checked], else a dim outline. */
    class CheckBoxDrawable(private val checked: Boolean, private val density: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

        override fun draw(c: Canvas) {
            val r = RectF(bounds); r.inset(density, density)
            val rad = 2.5f * density
            if (checked) {
                p.style = Paint.Style.FILL; p.color = ACCENT
                c.drawRoundRect(r, rad, rad, p)
                p.style = Paint.Style.STROKE; p.color = Color.WHITE; p.strokeWidth = 1.8f * density
                val w = r.width(); val h = r.height()
                val tick = Path().apply {
                    moveTo(r.left + w * 0.22f, r.top + h * 0.52f)
                    lineTo(r.left + w * 0.42f, r.top + h * 0.72f)
                    lineTo(r.left + w * 0.78f, r.top + h * 0.3f)
                }
                c.drawPath(tick, p)
            } else {
                p.style = Paint.Style.STROKE; p.color = DIM; p.strokeWidth = 1.3f * density
                c.drawRoundRect(r, rad, rad, p)
            }
        }

        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
