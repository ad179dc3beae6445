/*
 * Font settings, shown as the family's name part and weight.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.text.substringAfterLast
import kotlin.text.substringBefore

data class FontValue(val family: String, val weight: Int, val style: Int, val cachedFaceId: String) {
    /**
     * For example family "a/b/Name.json" with weight 700 prints "Name (700)".
     */
    override fun toString() = family.substringAfterLast('/').substringBefore('.') + " ($weight)"
}
