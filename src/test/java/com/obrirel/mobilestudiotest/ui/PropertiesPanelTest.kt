/*
 * The Properties panel's jobs through its own rows: a selected part's properties listed under
 * their categories, Anchored toggled by a tap, and Size edited through Dialogs.editValue as a user
 * fills it in; each change is one undo step.
 */
package com.obrirel.mobilestudiotest.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough that every row of a Part is laid out at once.
@Config(qualifiers = "w480dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class PropertiesPanelTest {
    /**
     * Each test starts with a new Part in Workspace and selected; idle() lets the panel rebuild
     * for that selection before rows() reads it.
     */
    private val host = PanelHost()
    private val studio = host.studio
    private val panel = host.show(PropertiesPanel(host.activity, studio))
    private val part: Instance = InstanceFactory.create("Part").also {
        it.setParent(studio.model.workspace); studio.select(listOf(it)); idle()
    }

    /** The shown rows as (category, name, row view), in order. */
    private fun rows(): List<Triple<String, String, View>> {
        // Only the RecyclerView's laid-out children are read, so rows off screen would be missing;
        // that is the reason for the tall screen configuration on the class.
        val list = descendants(panel).first { it is RecyclerView } as RecyclerView
        var cat = ""
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }.mapNotNull { row ->
            val name = (row.getChildAt(0) as TextView).text.toString()
            // A row whose fourth child is not visible counts as a category header: its text
            // becomes the current category and the row itself is dropped. Each following row is
            // tagged with that category until the next header, e.g. header "Data" then "Name"
            // gives ("Data", "Name", row).
            if (row.getChildAt(3).visibility != View.VISIBLE) { cat = name; null } else Triple(cat, name, row)
        }
    }

    private fun row(name: String) = rows().first { it.second == name }.third

    @Test
    fun listsTheSelectedPartsPropertiesByCategory() {
        // groupBy keeps first-appearance order for both keys and values, so these assertions also
        // check the order in which categories and rows are shown.
        val byCat = rows().groupBy({ it.first }, { it.second })
        assertEquals(listOf("Appearance", "Data", "Behavior", "Transform", "Pivot", "Collision", "Part", "Surface"),
            byCat.keys.toList())
        assertEquals(listOf("ClassName", "Name", "Parent"), byCat["Data"])
        assertEquals(listOf("Orientation", "Position", "Size"), byCat["Transform"])
        assertEquals(true, "Anchored" in byCat["Part"]!!)
        assertEquals("Part \"Part\"", shownTexts(panel.getChildAt(0)).last().trim())
    }

    @Test
    fun tappingAnchoredTogglesItAsOneUndoStep() {
        // The tap toggles Anchored at once. After undo the value only has to be other than true,
        // and canUndo being false shows that the tap made exactly one step.
        row("Anchored").performClick()
        assertEquals(true, part["Anchored"])
        studio.undo.undo()
        assertNotEquals(true, part["Anchored"])
        assertEquals(false, studio.undo.canUndo)
    }

    @Test
    fun sizeEditedInTheDialogChangesThePartAsOneUndoStep() {
        val before = PartData.size(part)
        // The tap opens the value dialog; answer types the comma-separated components as a user
        // would, and idle lets the dialog's result be applied.
        row("Size").performClick()
        answer(latestDialog(), "6, 1.5, 3")
        idle()
        assertEquals(Vector3(6f, 1.5f, 3f), PartData.size(part))
        // The row's fourth child shows the new value in the same "6, 1.5, 3" form that was typed.
        assertEquals("6, 1.5, 3", (row("Size") as ViewGroup).getChildAt(3).let { (it as TextView).text.toString() })
        studio.undo.undo()
        assertEquals(before, PartData.size(part))
        assertEquals(false, studio.undo.canUndo)
        // Undoing the size edit leaves the same part as the only selected instance.
        assertSame(part, studio.selection.single())
    }
}
