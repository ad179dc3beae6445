/*
 * One GUI dimension: a fraction of the parent's size plus an offset in pixels.
 */
package com.obrirel.mobilestudiotest.model

data class UDim(val scale: Float, val offset: Int) {
    override fun toString() = "${fmtNum(scale)}, $offset"
}
