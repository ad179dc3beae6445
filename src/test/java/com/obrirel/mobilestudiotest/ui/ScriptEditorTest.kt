/*
 * The script editor's jobs, with the editor opened the way the activity will open it (through
 * studio.openScript): the Source shows highlighted, typing reaches Source after the commit delay and
 * pairs brackets and closes blocks once, Check reports a syntax error's line, and Find selects the text looked for.
 */
package com.obrirel.mobilestudiotest.ui

import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptEditorTest {
    private val host = PanelHost()
    private val studio = host.studio
    private val source = "local n = 1\nprint(\"hi\") -- greet\n"
    /**
     * Source is set before the script is parented and opened, so the editor starts from this exact
     * text.
     */
    private val script: Instance = InstanceFactory.create("Script").also {
        it["Source"] = source; it.setParent(studio.model.getService("ServerScriptService"))
    }
    private val editor: ScriptEditor

    /**
     * The editor is only built inside openScriptHandler, so studio.openScript is the one path that
     * creates it; opened!! fails the setup if openScript never called the handler.
     */
    init {
        var opened: ScriptEditor? = null
        studio.openScriptHandler = { s -> opened = host.show(ScriptEditor(host.activity, studio, s)) }
        studio.openScript(script)
        editor = opened!!
    }

    /**
     * These properties are declared after the init block, and Kotlin runs initializers in text
     * order, so moving them above it would read editor before it is assigned.
     */
    private val field = descendants(editor).first { it is EditText } as EditText
    // Header: icon, full name, status, Check, Find.
    private val bar = editor.getChildAt(0) as ViewGroup
    private val status = bar.getChildAt(2) as TextView

    /** The colour painted over [word] (its first occurrence), or null. */
    private fun colorOf(word: String): Int? {
        // Only a span covering exactly the first occurrence counts, so a span over a longer token
        // does not. In "local n = 1" the first "n" is the variable at index 6, and it has no such
        // span.
        val at = field.text.indexOf(word)
        return field.text.getSpans(at, at + word.length, ForegroundColorSpan::class.java)
            .firstOrNull { field.text.getSpanStart(it) == at && field.text.getSpanEnd(it) == at + word.length }?.foregroundColor
    }

    @Test
    fun openingAScriptShowsItsSourceHighlighted() {
        assertEquals(source, field.text.toString())
        val th = Ui.theme
        assertEquals(th.synKeyword, colorOf("local"))
        assertEquals(th.synNumber, colorOf("1"))
        assertEquals(th.synBuiltin, colorOf("print"))
        assertEquals(th.synString, colorOf("\"hi\""))
        assertEquals(th.synComment, colorOf("-- greet"))
        assertEquals(null, colorOf("n"))
    }

    @Test
    fun typingChangesSourceAfterTheCommitDelay() {
        // With the cursor at the end, the insertion is not in Source after 700 ms but is after 850
        // ms, so the commit delay falls between those two times.
        field.setSelection(field.text.length)
        field.text.insert(field.selectionStart, "n = 2")
        idle(700)
        assertEquals(source, script["Source"])
        idle(150)
        assertEquals(source + "n = 2", script["Source"])
    }

    @Test
    fun typingPairsBracketsAndClosesBlocks() {
        // Inserts one character at a time at the cursor, as a keyboard would, so the editor reacts
        // to each keystroke on its own.
        fun type(text: String) = text.forEach { field.text.insert(field.selectionStart, it.toString()) }
        field.setText("")
        // Each "(" adds its ")" after the cursor; the second one lands inside the first pair,
        // giving "f(())".
        type("f((")
        assertEquals("f(())", field.text.toString())
        field.setText("local x = function()")
        field.setSelection(field.text.length)
        type("\n")
        assertEquals("local x = function()\n    \nend", field.text.toString())
        // The "end" inside the long string [[end]] does not count as closing the if, so Enter
        // still adds an indented line and an "end".
        field.setText("local s = [[end]]\nif a then")
        field.setSelection(field.text.length)
        type("\n")
        assertEquals("local s = [[end]]\nif a then\n    \nend", field.text.toString())
    }

    @Test
    fun checkReportsTheLineOfASyntaxError() {
        field.setText("local a = 1\nlocal b = 2\nlocal c = = 3\n")
        bar.getChildAt(3).performClick()
        assertTrue(status.text.toString(), status.text.contains(":3:"))
        assertEquals("local a = 1\nlocal b = 2\n".length, field.selectionStart)
        field.setText("local a = 1\n")
        bar.getChildAt(3).performClick()
        assertEquals("No syntax errors", status.text.toString())
    }

    @Test
    fun findSelectsTheTextLookedFor() {
        // The cursor is put at the start before Find, and the answer "greet" selects its five
        // characters from the first occurrence in the source.
        field.setSelection(0)
        bar.getChildAt(4).performClick()
        answer(latestDialog(), "greet")
        idle()
        val at = source.indexOf("greet")
        assertEquals(at to at + 5, field.selectionStart to field.selectionEnd)
    }
}
