/*
 * Formats numbers for compact display, rounding to thousandths and dropping the fraction of whole
 * values.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.abs

fun fmtNum(f: Float): String = fmtNum(f.toDouble())

/**
 * Compact number for display: rounds to 0.001 and strips a whole .0.
 * NaN and infinities are shown as "nan", "inf" and "-inf".
 */
fun fmtNum(f: Double): String {
    if (f.isNaN()) return "nan"
    if (f.isInfinite()) return if (f > 0) "inf" else "-inf"
    // For example 2.0004 becomes 2000/1000 = 2.0 and prints "2"; 1.23456 becomes 1.235.
    val r = if (abs(f) < 1e15) Math.round(f * 1000.0) / 1000.0 else f
    // Whole values below 1e15 print as integers; everything else uses Double's own form.
    return if (r == Math.rint(r) && abs(r) < 1e15) r.toLong().toString() else r.toString()
}
