/*
 * Holds ordered keypoints and prints them as one flat list of time, value and envelope for each.
 */
package com.obrirel.mobilestudiotest.model

data class NumberSequence(val keys: List<NumberKey>) {
    override fun toString() = keys.joinToString(" ") { "${fmtNum(it.time)} ${fmtNum(it.value)} ${fmtNum(it.envelope)}" }
}
