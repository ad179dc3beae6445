/*
 * Holds a min and max, printed as two space-separated numbers.
 */
package com.obrirel.mobilestudiotest.model

data class NumberRange(val min: Float, val max: Float) { override fun toString() = "${fmtNum(min)} ${fmtNum(max)}" }
