/*
 * Sorts Instance items ascending by DisplayOrder, where a cast failure throws if a non-Instance
 * item is compared.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.model.Instance

// Orders instances by DisplayOrder, treating a missing or non-numeric value as 0.
class OnDrawDisplayOrderComparatorB<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ia = a as Instance; val ib = b as Instance
        // A Double of 3.9 becomes 3 here, so it ties with an order of 3.
        val oa = (ia["DisplayOrder"] as? Number)?.toInt() ?: 0
        val ob = (ib["DisplayOrder"] as? Number)?.toInt() ?: 0
        return oa.compareTo(ob)
    }
}
