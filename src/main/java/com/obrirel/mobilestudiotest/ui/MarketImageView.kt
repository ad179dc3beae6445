/*
 * An ImageView that always measures square, by reusing the width spec as the height spec.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.widget.ImageView

// A thumbnail that is always square: its height follows its width.
class MarketImageView(ctx: Context) : ImageView(ctx) {
    /**
     * Passing w twice means the parent's height spec is never used.
     */
    override fun onMeasure(w: Int, h: Int) { super.onMeasure(w, w) }
}
