/*
 * Holds color keys and prints them as space-separated "time (color)" pairs.
 */
package com.obrirel.mobilestudiotest.model

data class ColorSequence(val keys: List<ColorKey>) {
    override fun toString() = keys.joinToString(" ") { "${fmtNum(it.time)} (${it.color})" }
}
