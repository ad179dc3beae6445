/*
 * Turns viewport touches into Lua GUI events: drawn objects are listed bottom to top in hits, each
 * with a kind and owning runtime, and in picks as plain rects. Callers choose a Hit, then call
 * press, optionally pluginPointerMove, and finally release with that same Hit object, because
 * press files overlapping plugin frames in pressExtras under that Hit and release ends them from
 * there. Every Lua fire runs under studio.lock. Whether studio.play is set decides mouse-style
 * plugin input and how guiPoint scales coordinates.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.IdentityHashMap
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/**
 * View over the viewport that routes touches on drawn GUI objects to their
 * Lua input events.
 */
class GuiOverlay @JvmOverloads constructor(
    ctx: Context, private val studio: Studio, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    /** Called with the tap point when a core menu hit (kind 3) is clicked. */
    var onCoreMenu: ((x: Float, y: Float) -> Unit)? = null

    /** The button currently being pressed (for the pressed state). */
    private var pressed: Instance? = null

    var rt: LuaRuntime? = null
    /**
     * Pixels per dp, which guiPoint divides by. For example, density 2 turns x = 300px into 150
     * before any edit scale.
     */
    private val density = resources.displayMetrics.density
    /** Hit-test entry of what's currently drawn, with the owning Lua runtime.
     *  Kinds: 0 button, 1 text box, 2 plugin frame, 3 core menu, 4 dismiss. */
    class Hit(val inst: Instance, val rect: RectF, val rt: LuaRuntime?, val kind: Int)

    /**
     * Ordered bottom to top, so searches walk it reversed to find the topmost entry first; reading
     * it before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var hits: ArrayList<Hit>
    /** Every drawn rect with its instance. */
    private lateinit var picks: ArrayList<Pair<Instance, RectF>>
    /** Per-press overlapping plugin frames that also got InputBegan; they get
     *  their InputEnded when the press is released. */
    private val pressExtras = IdentityHashMap<Hit, List<Hit>>()

    /** Plugin GUIs in edit mode get mouse-style input. */
    private fun mouseFor(i: Instance) = studio.play == null && isPluginUi(i)

    private fun uisFire(event: String, input: LuaValue) {
        /**
         * Does nothing when the edit model has no UserInputService, and always fires through the
         * edit runtime, even for hits owned by a plugin runtime.
         */
        val uis = studio.editModel.findService("UserInputService") ?: return
        studio.editRuntime.fire(uis, event, input, LuaValue.TRUE)
    }

    /** Topmost plugin frame under the point, edit mode only. */
    fun pluginFrameAt(x: Float, y: Float) = if (studio.play == null)
        /**
         * Reversed order makes firstOrNull return the last-drawn matching frame.
         */
        hits.asReversed().firstOrNull {
            it.kind == 2 && it.rt != null && it.rect.contains(x, y) && isPluginUi(it.inst)
        } else null

    private fun extrasFor(h: Hit, x: Float, y: Float): List<Hit> {
        // Hit has identity equality, so this finds this exact entry. A Hit that is not in the
        // current list yields no extras.
        val idx = hits.indexOf(h)
        if (idx < 0) return emptyList()
        // Only entries after h, that is drawn above it, qualify. The reversal puts the topmost
        // first.
        return hits.subList(idx + 1, hits.size).filter {
            it.kind == 2 && it.rt != null && it.rect.contains(x, y) && isPluginUi(it.inst)
        }.asReversed()
    }

    fun scrollBy(s: Scroll, dxPx: Float, dyPx: Float) {
        synchronized(studio.lock) {
            val cur = s.inst.get("CanvasPosition") as? Vector2 ?: Vector2(0f, 0f)
            // A finger moving by dxPx moves the canvas the opposite way. For example, cur.x = 100,
            // dxPx = 60 and unit = 3 give 80, which is then clamped to 0..maxX.
            val nx = (cur.x - dxPx / s.unit).coerceIn(0f, s.maxX)
            val ny = (cur.y - dyPx / s.unit).coerceIn(0f, s.maxY)
            // Skipping an unchanged value avoids setting CanvasPosition again when the canvas is
            // already at a limit.
            if (nx != cur.x || ny != cur.y) {
                s.inst.set("CanvasPosition", Vector2(nx, ny))
            }
        }
        invalidate()
    }

    class Scroll(
        val inst: Instance, val rect: RectF,
        val maxX: Float, val maxY: Float, val unit: Float,
    )

    /** Delivers a press on a button (kind 0) or a plugin frame (kind 2). */
    fun press(h: Hit, x: Float, y: Float) {
        /**
         * Text boxes, core menus and dismiss hits only react in release.
         */
        if (h.kind != 0 && h.kind != 2) return
        /**
         * Set before the runtime check, so a button without a runtime still shows as pressed.
         */
        if (h.kind == 0) pressed = h.inst
        val r = h.rt ?: return
        val mouse = mouseFor(h.inst)
        synchronized(studio.lock) {
            // Overlapping plugin frames above the hit get the press too;
            // release() ends them.
            val extras = if (mouse) extrasFor(h, x, y) else emptyList()
            // Clearing a stale entry keeps release from ending frames recorded by an earlier press
            // on the same Hit.
            if (extras.isNotEmpty()) pressExtras[h] = extras else pressExtras.remove(h)
            // Plugin GUIs see the pointer enter before the press.
            if (mouse) {
                // Extras are entered before h, so their MouseEnter/InputBegan pairs precede the
                // main hit's.
                for (e in extras) hover(e, x, y, enter = true)
                hover(h, x, y, enter = true)
            }
            for (e in extras) e.rt?.fire(e.inst, "InputBegan", touchInput(x, y, 0, true))
            if (h.kind == 0) {
                val gp = guiPoint(x, y)
                // MouseButton1Down gets the GUI point as two numbers rather than an input object.
                r.fire(h.inst, "MouseButton1Down", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
            }
            // The last argument follows mouseFor, so touch-style input is used in play mode or
            // outside plugin GUIs.
            r.fire(h.inst, "InputBegan", touchInput(x, y, 0, mouse))
            // Plugin presses also reach UserInputService.InputBegan.
            if (mouse) {
                uisFire("InputBegan", touchInput(x, y, 0, true))
            }
        }
        invalidate()
    }

    private fun releaseExtras(h: Hit, x: Float, y: Float) {
        // remove both reads and clears the entry, so a second release cannot end the same extras
        // twice.
        val extras = pressExtras.remove(h) ?: return
        for (e in extras) {
            e.rt?.fire(e.inst, "InputEnded", touchInput(x, y, 2, true))
            hover(e, x, y, enter = false)
        }
    }

    private fun hover(h: Hit, x: Float, y: Float, enter: Boolean) {
        val r = h.rt ?: return
        val gp = guiPoint(x, y)
        // MouseEnter or MouseLeave comes first, followed by an InputBegan (state 0) or InputEnded
        // (state 2) carrying the extra movement flag.
        r.fire(h.inst, if (enter) "MouseEnter" else "MouseLeave",
            LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
        // Paired InputBegan/InputEnded flagged as movement input.
        r.fire(h.inst, if (enter) "InputBegan" else "InputEnded", touchInput(x, y, if (enter) 0 else 2, true, true))
    }

    /** True when an object in the chain under the point (up to CoreGui)
     *  listens to InputChanged while neither the hit nor its press extras do. */
    fun canWheel(h: Hit, x: Float, y: Float): Boolean {
        // Always false in play mode or for non-plugin hits, which get no wheel routing.
        if (studio.play != null || !isPluginUi(h.inst)) return false
        val r = h.rt ?: return false
        synchronized(studio.lock) {
            if (r.hasConn(h.inst, "InputChanged")) return false
            if (pressExtras[h]?.any { it.rt?.hasConn(it.inst, "InputChanged") == true } == true) return false
            val under = pluginObjectAt(x, y) ?: return false
            // The walk starts at the topmost drawn plugin object and climbs parents, stopping
            // before CoreGui or at a null parent. It checks connections on h's runtime, not on
            // pluginRt of that object.
            return generateSequence(under) { it.parent }.takeWhile { it.className != "CoreGui" }
                .any { r.hasConn(it, "InputChanged") }
        }
    }

    /** Topmost drawn plugin object under the point, edit mode only. */
    private fun pluginObjectAt(x: Float, y: Float): Instance? =
        if (studio.play == null) picks.asReversed().firstOrNull {
            it.second.contains(x, y) && isPluginUi(it.first)
        }?.first else null

    /**
     * Picks the runtime of the first plugin widget that is, or contains, the instance, and falls
     * back to the edit runtime.
     */
    private fun pluginRt(i: Instance): LuaRuntime =
        studio.pluginWidgets.firstOrNull { i === it.inst || i.isDescendantOf(it.inst) }?.rt
            ?: studio.editRuntime

    /** Fresh MouseWheel InputObject per scroll tick. */
    fun pluginWheel(x: Float, y: Float, z: Int) {
        val top = pluginObjectAt(x, y) ?: return
        val r = pluginRt(top)
        synchronized(studio.lock) {
            // Each call builds a new table, so no listener shares or mutates another's
            // InputObject. Position carries the GUI point with the wheel step z also in its Z
            // component, while Delta carries only z.
            fun wheel(lt: LuaTypes): LuaValue {
                val t = LuaTable()
                t.set("UserInputType", lt.wrap(EnumItemV("UserInputType", "MouseWheel", 3)))
                t.set("UserInputState", lt.wrap(EnumItemV("UserInputState", "Change", 1)))
                val p = guiPoint(x, y)
                t.set("Position", lt.wrap(Vector3(p.x, p.y, z.toFloat())))
                t.set("Delta", lt.wrap(Vector3(0f, 0f, z.toFloat())))
                t.set("KeyCode", lt.wrap(EnumItemV("KeyCode", "Unknown", 0)))
                return t
            }
            var n: Instance? = top
            // Only ancestors with an InputChanged connection get the event. Ancestors are visited
            // from the innermost outward, and CoreGui itself is excluded.
            while (n != null && n.className != "CoreGui") {
                if (r.hasConn(n, "InputChanged")) {
                    r.fire(n, "InputChanged", wheel(LuaTypes))
                }
                n = n.parent
            }
            // The wheel also reaches UserInputService.InputChanged.
            uisFire("InputChanged", wheel(LuaTypes))
        }
        // postInvalidate lets this be called off the UI thread, unlike the invalidate used by
        // press.
        postInvalidate()
    }

    /** Pointer motion over a plugin GUI: InputChanged on the hit and its press
     *  extras, MouseMoved, and UserInputService.InputChanged. */
    fun pluginPointerMove(h: Hit, x: Float, y: Float) {
        // Pointer moves are dropped in play mode and for non-plugin GUIs.
        if (!mouseFor(h.inst)) return
        synchronized(studio.lock) {
            // State 1 is the InputChanged counterpart to 0 for began and 2 for ended. Each
            // receiver gets its own input object.
            val input = touchInput(x, y, 1, true, true)
            h.rt?.fire(h.inst, "InputChanged", input)
            pressExtras[h]?.forEach { it.rt?.fire(it.inst, "InputChanged", touchInput(x, y, 1, true, true)) }
            val gp = guiPoint(x, y)
            h.rt?.fire(h.inst, "MouseMoved", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
            uisFire("InputChanged", touchInput(x, y, 1, true, true))
        }
        postInvalidate()
    }

    fun release(h: Hit, x: Float, y: Float, click: Boolean) {
        // Only clears the pressed state if this hit is still the pressed button.
        if (pressed === h.inst) pressed = null
        invalidate()
        when (h.kind) {
            // button
            0 -> {
                val r = h.rt ?: return
                val mouse = mouseFor(h.inst)
                synchronized(studio.lock) {
                    // Extras end first, before the button's own Up, InputEnded and click events.
                    releaseExtras(h, x, y)
                    val gp = guiPoint(x, y)
                    r.fire(h.inst, "MouseButton1Up", LuaValue.valueOf(gp.x.toDouble()), LuaValue.valueOf(gp.y.toDouble()))
                    r.fire(h.inst, "InputEnded", touchInput(x, y, 2, mouse))
                    if (mouse) uisFire("InputEnded", touchInput(x, y, 2, true))
                    // Click events fire only when the caller judged the release a click. Activated
                    // also receives an input object and the number 1.
                    if (click) {
                        r.fire(h.inst, "MouseButton1Click")
                        r.fire(h.inst, "Activated", touchInput(x, y, 2), LuaValue.valueOf(1))
                    }
                    // The pointer leaves on release.
                    if (mouse) hover(h, x, y, enter = false)
                }
            }
            // text box
            1 -> if (click) editTextBox(h)
            // plugin frame
            2 -> {
                // Overlap extras get their matching InputEnded on frame
                // releases too.
                val r = h.rt ?: return
                val mouse = mouseFor(h.inst)
                synchronized(studio.lock) {
                    releaseExtras(h, x, y)
                    r.fire(h.inst, "InputEnded", touchInput(x, y, 2, mouse))
                    if (mouse) uisFire("InputEnded", touchInput(x, y, 2, true))
                    if (mouse) hover(h, x, y, enter = false)
                }
            }
            // core menu
            3 -> if (click) onCoreMenu?.invoke(x, y)
            // dismiss
            4 -> if (click) {
                // A dismiss click disables the instance through its Enabled property.
                synchronized(studio.lock) { h.inst.set("Enabled", false) }
                postInvalidate()
            }
        }
    }

    /** Converts a view point to GUI coordinates. In edit mode the edit GUI
     *  scale applies and the point is remembered as the last edit pointer; in
     *  play mode the origin sits 58 units lower. */
    private fun guiPoint(x: Float, y: Float): Vector2 {
        val edit = studio.play == null
        // In play mode only density applies. For example, with density 2 and editGuiScale 1.5 in
        // edit mode, d is 3, so x = 300 maps to 100.
        val d = density * if (edit) studio.editGuiScale() else 1f
        // In play mode, with density 2, y = 200 becomes 100 - 58 = 42.
        return Vector2(x / d, y / d - if (edit) 0f else 58f).also {
            // Every edit-mode conversion, including hover and wheel, updates lastEditPointer as a
            // side effect.
            if (edit) studio.lastEditPointer = it
        }
    }
}
