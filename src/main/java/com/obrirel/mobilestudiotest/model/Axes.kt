/*
 * Formats a three-bit axis mask as names, so mask 5 (bits 0 and 2) prints "X, Z".
 */
package com.obrirel.mobilestudiotest.model

data class Axes(val mask: Int) { // bit0=X bit1=Y bit2=Z
    override fun toString(): String = buildList {
        listOf("X", "Y", "Z").forEachIndexed { i, s -> if ((mask and (1 shl i)) != 0) add(s) }
    }.joinToString(", ")
}
