/*
 * Casts items to Instance and compares their name values, where compareValues ranks a null before
 * any non-null.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.model.Instance
import kotlin.comparisons.compareValues

class SortKidsByNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Instance).name, (b as Instance).name)
}
