/*
 * A ViewGroup that lays its children left to right and starts a new row whenever the next child
 * would cross the right edge, like words in a paragraph (the audio browser's genre chips, the
 * colour swatches of the value editor). Children and rows are 6 dp apart. Measuring and layout
 * walk the children the same way, through flow.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.view.ViewGroup

/** Wraps its children into rows as wide as the layout allows. */
class FlowLayout(ctx: Context) : ViewGroup(ctx) {
    private val gap = Ui.dp(ctx, 6f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        // An unbounded width keeps everything on one row.
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
            else MeasureSpec.getSize(widthMeasureSpec)
        val (used, h) = flow(w, false)
        setMeasuredDimension(resolveSize(used, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) { flow(r - l, true) }

    /**
     * Places the visible children within [width] (padding included), moving them when [place].
     * Returns the widest row's right edge and the bottom of the last row, both with padding.
     */
    private fun flow(width: Int, place: Boolean): Pair<Int, Int> {
        val right = width - paddingRight
        var x = paddingLeft; var y = paddingTop; var rowH = 0; var widest = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // The first child of a row stays on it even when it is wider than the row.
            if (x > paddingLeft && x + c.measuredWidth > right) { x = paddingLeft; y += rowH + gap; rowH = 0 }
            if (place) c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            widest = maxOf(widest, x + c.measuredWidth)
            x += c.measuredWidth + gap
            rowH = maxOf(rowH, c.measuredHeight)
        }
        return (widest + paddingRight) to (y + rowH + paddingBottom)
    }
}
