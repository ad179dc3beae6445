/*
 * Hit-tests GUI objects drawn over a view and turns taps into Lua-visible input, acting on a
 * button under the point or opening a text dialog for a text box. All reads and writes of instance
 * properties and every Lua event fire happen while holding studio.lock. touchInput remembers the
 * last pointer position, so successive Change events report the motion between them. The nested
 * classes carry per-gesture and per-hit data, and the two data classes compare by every field.
 */
package com.obrirel.mobilestudiotest.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.view.View
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/** Overlay view that hit-tests GUI objects and drives their input. */
class GuiOverlay(context: Context, private val studio: Studio) : View(context) {

    /**
     * Objects paired with their screen rectangles in draw order; pick walks the list backwards, so
     * later entries count as on top.
     */
    private var picks = ArrayList<Pair<Instance, RectF>>()

    private var rt: LuaRuntime? = null

    /** Last pointer position in gui pixels; the next Change input's Delta is
     *  measured from it. */
    private var lastPointer: Vector3? = null

    /** Builds a synthetic InputObject table for a pointer event at (x, y). */
    private fun touchInput(x: Float, y: Float, state: Int,
                           mouse: Boolean, movement: Boolean): LuaValue {
        val it = LuaTable()
        // Movement takes precedence over mouse, and mouse over touch.
        val uit = if (movement) EnumItemV("UserInputType", "MouseMovement", 4)
        else if (mouse) EnumItemV("UserInputType", "MouseButton1", 0)
        else EnumItemV("UserInputType", "Touch", 7)
        it.set("UserInputType", LuaTypes.wrap(uit))
        // State 0 maps to Begin, 1 to Change and any other value to End; the same int is stored as
        // the enum item's value.
        val uis = when (state) { 0 -> "Begin"; 1 -> "Change"; else -> "End" }
        it.set("UserInputState", LuaTypes.wrap(
            EnumItemV("UserInputState", uis, state)))
        val g = guiPoint(x, y)
        val pos = Vector3(g.x, g.y, 0f)
        it.set("Position", LuaTypes.wrap(pos))
        val last = lastPointer
        // Only a Change with a known previous pointer gets a real Delta: last (10,20) and now
        // (13,25) give (3,5,0). Begin and End always report zero.
        it.set("Delta", LuaTypes.wrap(
            if (state == 1 && last != null) pos - last else Vector3.ZERO))
        it.set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode", "Unknown", 0)))
        // Updated on every call, End included, so the next Change measures from the most recent
        // event of any state.
        lastPointer = pos
        return it
    }

    private fun editTextBox(h: Hit) {
        val box = h.inst
        // A hit without a runtime opens no dialog and fires nothing.
        val r = h.rt ?: return
        // A Text value that isn't a String starts the dialog empty.
        val dialog = Ui.input(context, synchronized(studio.lock) { box["Text"] as? String ?: "" })
        // The title falls back to "Enter text" when PlaceholderText is missing, not a String, or
        // empty.
        Glass.show(AlertDialog.Builder(context,
            android.R.style.Theme_Material_Dialog_Alert).setTitle(
            synchronized(studio.lock) { (box["PlaceholderText"] as? String)?.ifEmpty { null } }
                ?: "Enter text").setView(dialog)
            .setPositiveButton("OK") { _, _ ->
                synchronized(studio.lock) {
                    box.set("Text", dialog.text.toString())
                    // OK writes the text first, then fires FocusLost with true; Cancel leaves Text
                    // untouched and fires it with false.
                    r.fire(box, "FocusLost", LuaValue.TRUE, LuaValue.NIL)
                }
            }
            .setNegativeButton("Cancel") { _, _ -> synchronized(studio.lock) { r.fire(box, "FocusLost", LuaValue.FALSE, LuaValue.NIL) } })
        // Fires right after the dialog is shown and before either button can run, so scripts see
        // Focused before FocusLost.
        synchronized(studio.lock) { r.fire(box, "Focused") }
    }

    /** Press, then release, the button under (x, y). Outside play, edit-runtime
     *  buttons only respond for kind 4 or plugin UI. */
    fun tap(x: Float, y: Float): Boolean {
        val h = buttonAt(x, y) ?: return false
        // During play any button responds. Outside play, buttons from a runtime other than the
        // edit runtime also respond; edit-runtime buttons need kind 4 or plugin UI.
        if (studio.play != null || h.rt !== studio.editRuntime || h.kind == 4 || isPluginUi(h.inst)) {
            // Press and release run back to back at the same point, with true passed to release.
            press(h, x, y); release(h, x, y, true); return true
        }
        return false
    }

    /** Outside play: the topmost picked object at (x, y) that lies in
     *  StarterGui and isn't see-through. */
    fun pick(x: Float, y: Float): Instance? {
        // Returns null while a play session exists.
        studio.play?.let { return null }
        val sg = studio.model.findService("StarterGui") ?: return null
        return picks.asReversed().firstOrNull { (inst, r) ->
            r.contains(x, y) && inst.isDescendantOf(sg) && !seeThrough(inst)
        }?.first
    }

    companion object

    /**
     * Snapshot of a drag: grabbed handle, starting rectangle, area, unit, and the original
     * position, size and anchor.
     */
    class DragState(
        val inst: Instance,
        val handle: Int,
        val start: RectF,
        val area: RectF,
        val unit: Float,
        val pos: UDim2,
        val size: UDim2,
        val anchor: Vector2,
        val inLayout: Boolean
    )

    class EditBox(
        val rect: RectF,
        val area: RectF,
        val scale: Float,
        val inLayout: Boolean
    )

    class Hit(
        val inst: Instance,
        val rect: RectF,
        val rt: LuaRuntime?,
        val kind: Int
    )

    private class Node(
        val inst: Instance,
        val rect: RectF,
        val scale: Float,
        val area: RectF? = null,
        val inLayout: Boolean = false
    )

    /**
     * Data class, so two keys with identical fields are equal and hash alike.
     */
    private data class SKey(
        val text: String,
        val rich: Boolean,
        val tf: Typeface,
        val bold: Boolean,
        val w: Int,
        val h: Int,
        val max: Float,
        val min: Float,
        val lineHeight: Float
    )

    class Scroll(
        val inst: Instance,
        val rect: RectF,
        val maxX: Float,
        val maxY: Float,
        val unit: Float
    )

    private data class TKey(
        val text: String,
        val rich: Boolean,
        val tf: Typeface,
        val bold: Boolean,
        val size: Float,
        val width: Int,
        val align: Layout.Alignment,
        val lineHeight: Float,
        val truncate: Boolean
    )
}
