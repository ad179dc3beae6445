/*
 * FlowLayout's wrapping, as the audio browser's chips rely on it: children go left to right 6 dp
 * apart, and the one that would cross the right edge starts the next row.
 */
package com.obrirel.mobilestudiotest.ui

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlowLayoutTest {
    @Test
    fun childThatDoesNotFitStartsANewRow() {
        val f = FlowLayout(RuntimeEnvironment.getApplication())
        repeat(3) { f.addView(View(f.context), ViewGroup.LayoutParams(100, 40)) }
        // 100 + 6 + 100 fits in 250; a third chip at 212 would end at 312.
        f.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        f.layout(0, 0, f.measuredWidth, f.measuredHeight)
        val c = (0 until 3).map { f.getChildAt(it) }
        assertEquals(listOf(0, 106, 0), c.map { it.left })
        assertEquals(listOf(0, 0, 46), c.map { it.top })
        assertEquals(86, f.measuredHeight)
    }
}
