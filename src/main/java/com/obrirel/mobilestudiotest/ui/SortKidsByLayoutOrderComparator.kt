/*
 * Casts items to Instance and ranks them ascending by the integer read from each one's LayoutOrder
 * entry.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.model.Instance

// Orders instances by LayoutOrder, treating a missing or non-numeric value as 0.
class SortKidsByLayoutOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ia = a as Instance; val ib = b as Instance
        // Fractions truncate toward zero, so -0.5 becomes 0 and ties with an item lacking
        // LayoutOrder.
        val oa = (ia["LayoutOrder"] as? Number)?.toInt() ?: 0
        val ob = (ib["LayoutOrder"] as? Number)?.toInt() ?: 0
        return oa.compareTo(ob)
    }
}
