/*
 * Casts items to GuiOverlay.Node and ranks them ascending by the ZIndex read from each node's inst
 * map.
 */
package com.obrirel.mobilestudiotest.ui

// Orders nodes by ZIndex, treating a missing or non-numeric value as 1.
class LayoutChildrenZIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val na = a as GuiOverlay.Node; val nb = b as GuiOverlay.Node
        // toInt truncates fractions, so 1.9 ties with 1.
        val za = (na.inst["ZIndex"] as? Number)?.toInt() ?: 1
        val zb = (nb.inst["ZIndex"] as? Number)?.toInt() ?: 1
        return za.compareTo(zb)
    }
}
