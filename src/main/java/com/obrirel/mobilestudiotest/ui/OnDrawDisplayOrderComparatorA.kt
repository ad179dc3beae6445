/*
 * Casts items to Instance and ranks them ascending by the integer read from each one's
 * DisplayOrder entry.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.model.Instance

// Orders instances by DisplayOrder, treating a missing or non-numeric value as 0.
class OnDrawDisplayOrderComparatorA<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ia = a as Instance; val ib = b as Instance
        // toInt truncates fractions, so 2.7 ranks equal to 2 and to 2.0.
        val oa = (ia["DisplayOrder"] as? Number)?.toInt() ?: 0
        val ob = (ib["DisplayOrder"] as? Number)?.toInt() ?: 0
        return oa.compareTo(ob)
    }
}
