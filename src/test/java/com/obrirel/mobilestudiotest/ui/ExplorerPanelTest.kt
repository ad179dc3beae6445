/*
 * The Explorer panel beside a Properties panel in an activity, both listening to the app's own
 * Studio: it lists the new place's services and, unfolded, the parts in Workspace; a tap selects;
 * a drop on a row moves the dragged parts there as one undo step; an insertion shows up through
 * Studio's debounced onTreeChanged alone.
 */
package com.obrirel.mobilestudiotest.ui

import android.view.DragEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrirel.mobilestudiotest.model.InstanceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.DragEventBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w700dp-h1600dp")
class ExplorerPanelTest {
    private val host = PanelHost()
    private val studio = host.studio
    private val ws get() = studio.model.workspace
    private val explorer = ExplorerPanel(host.activity, studio)
    private val props = PropertiesPanel(host.activity, studio)

    init {
        host.show(LinearLayout(host.activity).apply {
            addView(explorer, Ui.lp(0, -1, 1f)); addView(props, Ui.lp(0, -1, 1f)) })
        idle(200)
    }

    /** The shown rows by name; a row's children are arrow, icon, name. */
    private fun rows(): Map<String, ViewGroup> {
        val list = explorer.getChildAt(1) as RecyclerView
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
            .associateBy { (it.getChildAt(2) as TextView).text.toString() }
    }

    private fun expandWorkspace() { rows().getValue("Workspace").getChildAt(0).performClick(); idle(200) }

    @Test
    fun listsServicesAndUnfoldsWorkspace() {
        assertTrue(rows().keys.containsAll(listOf("Workspace", "Lighting", "ReplicatedStorage", "StarterPlayer")))
        assertTrue("Baseplate" !in rows())
        expandWorkspace()
        assertTrue(rows().keys.containsAll(listOf("Baseplate", "SpawnLocation", "Camera")))
    }

    @Test
    fun tapSelectsAndPropertiesShowIt() {
        expandWorkspace()
        rows().getValue("Baseplate").performClick(); idle(200)
        assertEquals(listOf(ws.findFirstChild("Baseplate")), studio.selection)
        val header = props.getChildAt(0) as ViewGroup
        assertEquals("Part \"Baseplate\"", (header.getChildAt(header.childCount - 1) as TextView).text.trim())
    }

    @Test
    fun dropOnARowMovesThePartsThereAndOneUndoPutsThemBack() {
        val model = InstanceFactory.create("Model"); studio.reparent(model, ws)
        val parts = List(2) { InstanceFactory.create("Part").also { studio.reparent(it, ws) } }
        expandWorkspace()
        // A row takes a drop only after it has accepted the drag's start, as during a real drag.
        val payload = ExplorerPanel.DragPayload(parts)
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
            rows().getValue("Model").dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(action).setLocalState(payload).build())
        assertEquals(listOf(model, model), parts.map { it.parent })
        // Both moves are one step.
        studio.undo.undo()
        assertEquals(listOf(ws, ws), parts.map { it.parent })
    }

    @Test
    fun anInsertedPartAppearsOnItsOwn() {
        expandWorkspace()
        studio.reparent(InstanceFactory.create("Part").apply { name = "Fresh" }, ws)
        idle(200)
        assertTrue("Fresh" in rows())
    }
}
