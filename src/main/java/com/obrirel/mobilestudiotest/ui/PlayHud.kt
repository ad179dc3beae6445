/*
 * The touch controls laid over the viewport. addTo puts this view (it draws the speech bubbles
 * and a box selection being dragged, and takes no touch) and the controls, each a view of its
 * own so that a finger beside them reaches the viewport, into the viewport's frame. Both modes
 * have the thumbstick (studio.moveX/moveY); edit adds the fly pad (flyUp/flyDown, flySpeed);
 * play adds the jump button, shift lock, the active prompt, the ContextActionService buttons and
 * reset on the right, the backpack's tools at the bottom, the chat (toggled from the button the
 * GUI overlay draws in its top bar) and the leaderstats, each as the session's core-GUI flags
 * say. The stick and the jump button leave a touch that lands on game GUI to the overlay. Every
 * 50 ms while attached the controls follow the mode and the session's state.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.engine.PlaySession
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.hypot

class PlayHud(ctx: Context, private val studio: Studio, private val overlay: GuiOverlay) : View(ctx) {
    private val d = resources.displayMetrics.density
    /** The box selection being dragged, in viewport pixels; ViewportTouch sets it and clears it. */
    var box: RectF? = null

    val stick = Stick()
    val jump = JumpButton()
    private val flyPad = column()
    /** Shift lock, the prompt, the action buttons and reset, above the jump button. */
    private val buttons = column()
    private val tools = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    /** Lies over the chat icon of GuiOverlay's top bar (drawTopBar: a 20 dp circle 60 dp in, 8 dp down). */
    private val chatToggle = View(ctx).apply { setOnClickListener { chatOpen = !chatOpen } }
    private val chatLines = Ui.text(ctx, "", 13f, Color.WHITE).apply { isSingleLine = false; maxLines = CHAT_LINES }
    private val chatInput = Ui.input(ctx, "", "Chat").apply {
        imeOptions = EditorInfo.IME_ACTION_SEND
        setOnEditorActionListener { _, _, _ -> sendChat(); true }
    }
    private val chat = column().apply {
        background = round(0x8C000000.toInt())
        setPadding(Ui.dp(ctx, 8f), Ui.dp(ctx, 6f), Ui.dp(ctx, 8f), Ui.dp(ctx, 6f))
        addView(chatLines, Ui.lp(Ui.dp(ctx, 300f), -2))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(chatInput, Ui.lp(0, -2, 1f))
            addView(pill("➤") { sendChat() })
        }, Ui.lp(Ui.dp(ctx, 300f), -2))
    }
    private val stats = Ui.text(ctx, "", 13f, Color.WHITE).apply {
        isSingleLine = false; background = round(0x8C000000.toInt())
        setPadding(Ui.dp(ctx, 10f), Ui.dp(ctx, 6f), Ui.dp(ctx, 10f), Ui.dp(ctx, 6f))
    }
    private var chatOpen = false
    /** The state the controls were last built for; another one rebuilds them. */
    private var shown = ""

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13f * d; color = Color.BLACK }

    private val tick = object : Runnable {
        override fun run() { sync(); if (studio.isPlaying) invalidate(); postDelayed(this, 50) }
    }

    init {
        flyPad.addView(hold("▲") { studio.flyUp = it })
        flyPad.addView(pill("") { studio.flySpeed = SPEEDS[(SPEEDS.indexOf(studio.flySpeed) + 1) % SPEEDS.size] })
        flyPad.addView(hold("▼") { studio.flyDown = it })
    }

    /** Adds this view and the controls to [frame], the viewport's, over what it already holds. */
    fun addTo(frame: FrameLayout) {
        fun at(g: Int, w: Int = -2, h: Int = -2, l: Float = 0f, t: Float = 0f, r: Float = 0f, b: Float = 0f) =
            FrameLayout.LayoutParams(w, h, g).apply {
                setMargins(Ui.dp(context, l), Ui.dp(context, t), Ui.dp(context, r), Ui.dp(context, b))
            }
        val edge = 16f
        frame.addView(this, FrameLayout.LayoutParams(-1, -1))
        frame.addView(stick, at(Gravity.BOTTOM or Gravity.START, Ui.dp(context, STICK_AREA), Ui.dp(context, STICK_AREA)))
        frame.addView(flyPad, at(Gravity.BOTTOM or Gravity.START, l = STICK_AREA, b = edge))
        frame.addView(jump, at(Gravity.BOTTOM or Gravity.END, Ui.dp(context, JUMP), Ui.dp(context, JUMP), r = edge, b = edge))
        frame.addView(buttons, at(Gravity.BOTTOM or Gravity.END, r = edge, b = edge + JUMP + 8f))
        frame.addView(tools, at(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, b = edge))
        frame.addView(chatToggle, at(Gravity.TOP or Gravity.START, Ui.dp(context, 40f), Ui.dp(context, 40f), l = 60f, t = 8f))
        frame.addView(chat, at(Gravity.TOP or Gravity.START, l = 12f, t = GuiOverlay.TOPBAR_INSET))
        frame.addView(stats, at(Gravity.TOP or Gravity.END, r = 12f, t = 8f))
        sync()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(tick) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    /**
     * Rebuilds the buttons and tools when the mode or the session's state they show changed (a
     * rebuild cancels a press on them), and shows the chat and the leaderstats as they are.
     */
    private fun sync() {
        val ps = studio.play
        if (ps == null) {
            val state = "edit ${studio.flySpeed}"
            if (state != shown) { shown = state; edit() }
            return
        }
        synchronized(studio.lock) {
            val state = listOf(ps.shiftLockAllowed, ps.shiftLock, ps.activePrompt?.let { System.identityHashCode(it) to it["ActionText"] },
                ps.actions.values.map { it.name to it.title }, ps.isDead, ps.coreBackpack,
                ps.backpackTools().map { System.identityHashCode(it) }, ps.equipped?.let { System.identityHashCode(it) }).toString()
            if (state != shown) { shown = state; play(ps) }
            texts(ps)
        }
    }

    private fun edit() {
        stick.visibility = VISIBLE; flyPad.visibility = VISIBLE
        for (v in listOf(jump, buttons, tools, chatToggle, chat, stats)) v.visibility = GONE
        (flyPad.getChildAt(1) as TextView).text = "${studio.flySpeed}×"
    }

    /** Builds the play buttons and tools from [ps]; the caller holds studio.lock. */
    private fun play(ps: PlaySession) {
        flyPad.visibility = GONE
        stick.visibility = VISIBLE; jump.visibility = VISIBLE
        buttons.removeAllViews()
        if (ps.shiftLockAllowed) buttons.addView(pill("Shift lock", ps.shiftLock) {
            synchronized(studio.lock) { ps.toggleShiftLock() } })
        ps.activePrompt?.let { pr -> buttons.addView(pill(pr["ActionText"] as? String ?: "Interact") {
            synchronized(studio.lock) { ps.triggerPrompt() } }) }
        for (a in ps.actions.values) buttons.addView(hold(a.title) { down -> synchronized(studio.lock) { ps.pressAction(a.name, down) } })
        if (!ps.isDead) buttons.addView(pill("Reset") { synchronized(studio.lock) { ps.resetCharacter() } })
        buttons.visibility = VISIBLE

        tools.removeAllViews()
        if (ps.coreBackpack) for (t in ps.backpackTools()) tools.addView(pill(t.name, ps.equipped === t) {
            synchronized(studio.lock) { ps.toggleTool(t) } })
        tools.visibility = VISIBLE
    }

    /** Shows the chat and the leaderstats of [ps] as its core-GUI flags say; the caller holds studio.lock. */
    private fun texts(ps: PlaySession) {
        show(chatToggle, ps.coreChat)
        show(chat, ps.coreChat && chatOpen)
        val lines = ps.chatLines.takeLast(CHAT_LINES).joinToString("\n") { if (it.from == null) it.text else "${it.from}: ${it.text}" }
        if (chatLines.text.toString() != lines) chatLines.text = lines
        val board = ps.leaderstats()
        show(stats, ps.corePlayerList && board.isNotEmpty())
        val table = (listOf(ps.player?.name ?: "") + board.map { (k, v) -> "$k: $v" }).joinToString("\n")
        if (stats.text.toString() != table) stats.text = table
    }

    private fun show(v: View, on: Boolean) { val vis = if (on) VISIBLE else GONE; if (v.visibility != vis) v.visibility = vis }

    private fun sendChat() {
        val text = chatInput.text.toString()
        chatInput.setText("")
        synchronized(studio.lock) { studio.play?.sendChat(text) }
    }

    override fun onDraw(c: Canvas) {
        box?.let { r ->
            paint.style = Paint.Style.FILL; paint.color = 0x3319A6FF
            c.drawRect(r, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = d; paint.color = 0xFF19A6FF.toInt()
            c.drawRect(r, paint)
        }
        val ps = studio.play ?: return
        synchronized(studio.lock) {
            if (!ps.coreChat) return
            paint.style = Paint.Style.FILL; paint.color = Color.WHITE
            for (b in ps.bubbles) {
                val p = studio.view.project(PartData.cframe(b.part).position + Vector3(0f, 2.5f, 0f)) ?: continue
                val text = TextUtils.ellipsize(b.text, textPaint, 240f * d, TextUtils.TruncateAt.END).toString()
                val w = textPaint.measureText(text) / 2f + 10f * d
                c.drawRoundRect(p[0] - w, p[1] - 30f * d, p[0] + w, p[1] - 6f * d, 10f * d, 10f * d, paint)
                c.drawText(text, p[0] - w + 10f * d, p[1] - 13f * d, textPaint)
            }
        }
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }

    private fun round(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 12f * d }

    /** A translucent rounded button; [on] marks it (a shift lock that is on, an equipped tool). */
    private fun pill(label: String, on: Boolean = false, onClick: (() -> Unit)? = null) =
        Ui.text(context, label, 13f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; minWidth = Ui.dp(context, 44f)
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 8f), Ui.dp(context, 12f), Ui.dp(context, 8f))
            background = round(if (on) Ui.ACCENT else 0x8C000000.toInt())
            layoutParams = Ui.lp(-2, -2).apply { setMargins(Ui.dp(context, 3f), Ui.dp(context, 3f), Ui.dp(context, 3f), Ui.dp(context, 3f)) }
            if (onClick != null) setOnClickListener { onClick() }
        }

    /** A button that calls [held] with true while a finger is on it and false when it lifts. */
    private fun hold(label: String, held: (Boolean) -> Unit) = pill(label).apply {
        setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> held(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> held(false)
            }
            true
        }
    }

    /** True when the finger at ([x], [y]) in [v] lands on game GUI, which GuiOverlay takes first. */
    private fun onGui(v: View, x: Float, y: Float) = overlay.blocksAt(v.left + x, v.top + y)

    /**
     * The thumbstick: the finger sets the stick's centre where it lands; its offset from there,
     * up to RADIUS, is studio.moveX/moveY (up is forward); lifting it stops.
     */
    inner class Stick : View(context) {
        private var cx = Float.NaN
        private var cy = 0f
        private var kx = 0f
        private var ky = 0f

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val r = RADIUS * d
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { if (onGui(this, e.x, e.y)) return false; cx = e.x; cy = e.y }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - cx; val dy = e.y - cy
                    val k = minOf(1f, r / maxOf(hypot(dx, dy), 1e-3f))
                    kx = dx * k; ky = dy * k
                    studio.moveX = kx / r; studio.moveY = ky / r
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { cx = Float.NaN; kx = 0f; ky = 0f; studio.moveX = 0f; studio.moveY = 0f }
            }
            invalidate()
            return true
        }

        override fun onDraw(c: Canvas) {
            val x = if (cx.isNaN()) width / 2f else cx
            val y = if (cx.isNaN()) height / 2f else cy
            paint.style = Paint.Style.FILL
            paint.color = 0x40000000; c.drawCircle(x, y, RADIUS * d, paint)
            paint.color = 0x99FFFFFF.toInt(); c.drawCircle(x + kx, y + ky, RADIUS * d * 0.45f, paint)
        }
    }

    /** The jump button: held, the character jumps (again on landing); drawn by JumpFx. */
    inner class JumpButton : View(context) {
        private var held = false

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { if (onGui(this, e.x, e.y)) return false; press(true) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(false)
            }
            return true
        }

        private fun press(down: Boolean) {
            held = down
            synchronized(studio.lock) { studio.play?.setJumpHeld(down) }
            invalidate()
        }

        override fun onDraw(c: Canvas) = JumpFx.draw(c, width / 2f, height / 2f, width / 2f, held, d)
    }

    companion object {
        /** The stick's reach in dp, and the side of the square it works in. */
        private const val RADIUS = 50f
        private const val STICK_AREA = 170f
        private const val JUMP = 84f
        private const val CHAT_LINES = 6
        /** The fly pad's speeds, in turn. */
        private val SPEEDS = listOf(0.25f, 0.5f, 1f, 2f, 4f)
    }
}
