/*
 * A rectangle stored by its corners; toString lists minX, minY, maxX, maxY through fmtNum.
 */
package com.obrirel.mobilestudiotest.model

/** Rect (min/max). */
data class Rect(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    override fun toString(): String = "${fmtNum(minX)}, ${fmtNum(minY)}, ${fmtNum(maxX)}, ${fmtNum(maxY)}"
}
