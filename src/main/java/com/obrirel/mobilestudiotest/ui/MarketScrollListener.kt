/*
 * A scroll listener that asks ToolboxPanel to load more items when the last visible grid position
 * nears the end of panel.items.
 */
package com.obrirel.mobilestudiotest.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Pagination trigger: when the user scrolls within 6 items of the end, load the next page.
class MarketScrollListener(private val glm: GridLayoutManager, private val panel: ToolboxPanel)
    : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val last = glm.findLastVisibleItemPosition()
        // With 40 items, any last position of 34 or more calls loadMore, on every scroll event.
        // With zero items the threshold is -6, so NO_POSITION (-1) also triggers it.
        if (last >= panel.items.size - 6) panel.loadMore()
    }
}
