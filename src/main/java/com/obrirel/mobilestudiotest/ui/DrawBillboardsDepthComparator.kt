/*
 * Casts each compared item to a Triple and ranks it by its Float third value.
 */
package com.obrirel.mobilestudiotest.ui

import kotlin.Triple

// Orders billboards by their third component (depth), farthest first.
class DrawBillboardsDepthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val da = (a as Triple<*, *, Float>).third
        val db = (b as Triple<*, *, Float>).third
        // Arguments are swapped to give descending order, so 5f sorts before 2f.
        return db.compareTo(da)
    }
}
