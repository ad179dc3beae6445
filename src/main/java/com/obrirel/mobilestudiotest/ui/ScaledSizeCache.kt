/*
 * Maps GuiOverlay.SKey to Float, discarding the least recently accessed entry when a put makes
 * size 401.
 */
package com.obrirel.mobilestudiotest.ui

// Access-ordered LRU cache holding at most 400 scaled sizes.
internal class ScaledSizeCache : LinkedHashMap<GuiOverlay.SKey, Float>(128, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GuiOverlay.SKey, Float>?) = size > 400
}
