/*
 * Sorts inventory items alphabetically by name, ignoring case.
 */
package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.net.RobloxApi

import java.util.Comparator

// By display name, case-insensitive.
class RobloxInventoryComparator : Comparator<RobloxApi.InvItem> {
    /**
     * Kotlin's lowercase() uses the invariant locale, so the order is the same on every device.
     */
    override fun compare(a: RobloxApi.InvItem, b: RobloxApi.InvItem) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
