/*
 * The Output panel's jobs through its own views: a Lua command typed in the bar and run shows what
 * it printed in the log, Clear empties the log, and Prev recalls the last command.
 */
package com.obrirel.mobilestudiotest.ui

import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutputPanelTest {
    private val host = PanelHost()
    private val panel = host.show(OutputPanel(host.activity, host.studio))
    // Header (title … Clear), the log list, then the command bar: field, Prev, Run.
    private val header = panel.getChildAt(0) as ViewGroup
    private val log = panel.getChildAt(1) as RecyclerView
    private val bar = panel.getChildAt(2) as ViewGroup
    private val field = bar.getChildAt(0) as EditText

    private fun run(code: String) {
        field.setText(code); bar.getChildAt(2).performClick()
        idle(200)
    }

    @Test
    fun commandShowsItsPrintedResultInTheLog() {
        run("print(6 * 7 .. \"!\")")
        val lines = shownTexts(log)
        assertTrue(lines.toString(), lines.any { it.endsWith("  > print(6 * 7 .. \"!\")") })
        assertTrue(lines.toString(), lines.last().matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  42!")))
        assertEquals("", field.text.toString())
    }

    @Test
    fun clearEmptiesTheLog() {
        run("print('x')")
        header.getChildAt(header.childCount - 1).performClick()
        idle(200)
        assertEquals(emptyList<String>(), shownTexts(log))
    }

    @Test
    fun prevRecallsEarlierCommands() {
        run("print(1)"); run("print(2)")
        val prev = bar.getChildAt(1)
        prev.performClick()
        assertEquals("print(2)", field.text.toString())
        prev.performClick(); prev.performClick()
        assertEquals("print(1)", field.text.toString())
    }
}
