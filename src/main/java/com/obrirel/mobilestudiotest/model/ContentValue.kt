/*
 * Tagged content reference whose display text depends on its source type.
 */
package com.obrirel.mobilestudiotest.model

/**
 * Content reference for content/image properties.
 * sourceType 1 = URL (then [uri] holds it), sourceType 2 = Object (then [obj] holds the Instance).
 */
data class ContentValue(val sourceType: Int, val uri: String = "", val obj: Instance? = null) {
    override fun toString() = when (sourceType) {
        1 -> uri
        // Any other sourceType prints as an empty string.
        2 -> "Object"
        else -> ""
    }
}
