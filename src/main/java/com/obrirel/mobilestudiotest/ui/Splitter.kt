/*
 * Draws a draggable divider and turns a touch drag into incremental pixel deltas along one axis.
 * ACTION_DOWN starts a drag, records the position and stops the parent from intercepting the
 * gesture. Each ACTION_MOVE reports only the change since the previous event, and ACTION_UP or
 * ACTION_CANCEL ends the drag and calls onEnd. The dragging flag is shared by touch handling and
 * onDraw, which shows a solid accent fill while dragging and a dotted grip otherwise.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * Drag handle between panes.
 * [vertical]=true: drag left/right. [onDrag] receives the
 * delta in pixels along that axis. [onEnd] fires when the drag finishes.
 */
class Splitter(
    ctx: Context,
    val vertical: Boolean,
    private val onDrag: (deltaPx: Float) -> Unit,
    private val onEnd: () -> Unit = {},
) : View(ctx) {

    init { setBackgroundColor(Ui.BORDER) }

    private val paint = Paint()
    private var dragging = false
    private var last = 0f
    private val density = resources.displayMetrics.density
    // A pixel size derived from 12 dp, exposed so the layout can size the handle.
    val thickness = (density * 12).toInt()   // 12dp touch target

    override fun onDraw(canvas: Canvas) {
        // solid fill while dragging, dotted grip at rest
        paint.color = if (dragging) Ui.ACCENT else 0xFF5A5A5A.toInt()
        if (dragging) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        } else {
            val cx = width / 2f; val cy = height / 2f
            // Five dots, 5 dp apart, run along the handle's long axis. A vertical handle, which
            // drags left and right, stacks its dots vertically.
            for (i in -2..2) {
                if (vertical) canvas.drawCircle(cx, cy + i * 5f * density, density * 1.3f, paint)
                else canvas.drawCircle(cx + i * 5f * density, cy, density * 1.3f, paint)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Raw screen coordinates are used because the handle itself moves as panes resize.
        // View-relative positions would shift under the finger and skew the deltas.
        val pos = if (vertical) e.rawX else e.rawY
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true; last = pos
                parent?.requestDisallowInterceptTouchEvent(true)  // don't scroll panes
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // For example, last = 100 and pos = 104 gives onDrag(4) and last = 104.
                // Zero-length moves are dropped.
                val d = pos - last; last = pos
                if (d != 0f) onDrag(d)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false; invalidate(); onEnd()
            }
        }
        // Returning true for every event keeps this view as the receiver of the whole gesture.
        return true
    }
}
