/*
 * Maps GuiOverlay.TKey to StaticLayout, with reads refreshing an entry's recency.
 */
package com.obrirel.mobilestudiotest.ui

import android.text.StaticLayout

// Access-ordered LRU cache holding at most 500 layouts.
internal class LayoutCache     : LinkedHashMap<GuiOverlay.TKey, StaticLayout>(256, 0.75f, true) {
    /**
     * The least recently used entry is dropped once a put makes size 501.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GuiOverlay.TKey, StaticLayout>?) = size > 500
}
