/*
 * A GUI position or size: X and Y each as a scale of the parent plus a pixel offset (xs, xo, ys, yo).
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.roundToInt

data class UDim2(val xs: Float, val xo: Int, val ys: Float, val yo: Int) {
    /** Scales and offsets moved [t] of the way to [o]; offsets round to whole pixels. */
    fun lerp(o: UDim2, t: Float) = UDim2(
        xs + (o.xs - xs) * t, (xo + (o.xo - xo) * t).roundToInt(),
        ys + (o.ys - ys) * t, (yo + (o.yo - yo) * t).roundToInt(),
    )

    override fun toString() = "{${fmtNum(xs)}, $xo}, {${fmtNum(ys)}, $yo}"
}
