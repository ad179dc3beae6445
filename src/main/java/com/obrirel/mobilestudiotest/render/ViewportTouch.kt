/*
 * Touch on the 3D viewport, set as the Viewport's touch listener; it runs on the UI thread and
 * takes studio.lock where it reads render state or changes the model. In edit a gesture goes, in
 * this order, to a plugin's GUI under the finger (a tap), the handles of the selected GUI object
 * (a drag through the GUI overlay, one undo step), the tool handles of the selected parts (a drag
 * moves, scales or rotates the selection along the handle's axis with the snaps and collisions,
 * one undo step), a box selection while studio.boxSelect is on, and otherwise turns the camera;
 * a tap picks the GUI object or the part under the finger. An active plugin mouse gets the down,
 * the moves and the up. In play the GUI overlay takes a touch first; otherwise a drag turns the
 * camera, a pinch zooms and a tap goes to the session. The stick, jump and buttons are PlayHud's.
 */
package com.obrirel.mobilestudiotest.render

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.core.Tool
import com.obrirel.mobilestudiotest.engine.ConvexShape
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.GuiOverlay
import com.obrirel.mobilestudiotest.ui.PlayHud
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

class ViewportTouch(private val studio: Studio, private val overlay: GuiOverlay, private val hud: PlayHud) : View.OnTouchListener {
    private enum class Mode { CAMERA, PLUGIN_UI, GUI, HANDLE, BOX, OVERLAY, PLAY }

    /** A part as it stood when a handle drag began, or as the drag would put it. */
    private class Pose(val part: Instance, val cf: CFrame, val size: Vector3)

    /**
     * A handle drag: the tool, the handle's world axis and the selection's centre; [screenAxis] is
     * one stud along the axis in pixels, [dial] the screen point rotations turn around, [angle]
     * the finger's turn so far and [lastAngle] its last direction from the dial.
     */
    private class HandleDrag(val tool: Tool, val axis: Vector3, val center: Vector3, val start: List<Pose>,
                             val screenAxis: FloatArray, val dial: FloatArray, var lastAngle: Float) {
        var angle = 0f
    }

    private val density = overlay.resources.displayMetrics.density
    private val slop = ViewConfiguration.get(overlay.context).scaledTouchSlop
    private var mode = Mode.CAMERA
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    /** True once the first finger went past the touch slop: the gesture is no tap. */
    private var moved = false
    /** Play: the two fingers' distance at the last pinch step, 0 without a second finger. */
    private var spread = 0f
    private var pinched = false
    /** Edit: the active plugin's mouse took this gesture's down. */
    private var pluginMouse = false
    private var guiDrag: GuiOverlay.DragState? = null
    private var handleDrag: HandleDrag? = null
    private var overlayHit: GuiOverlay.Hit? = null
    private var overlayScroll: GuiOverlay.Scroll? = null

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val x = e.x; val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x; downY = y; lastX = x; lastY = y
                moved = false; spread = 0f; pinched = false
                if (studio.isPlaying) playDown(x, y) else editDown(x, y)
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (mode == Mode.PLAY && e.pointerCount == 2) { spread = spreadOf(e); pinched = true }
            MotionEvent.ACTION_MOVE -> {
                // After a finger lifted, the first pointer may be another finger: start from it.
                if (lastX.isNaN()) { lastX = x; lastY = y }
                if (!moved && hypot(x - downX, y - downY) > slop) moved = true
                if (spread > 0f && e.pointerCount >= 2) {
                    val s = spreadOf(e)
                    synchronized(studio.lock) { studio.play?.cameraZoom(s / spread) }
                    spread = s
                } else drag(x, y)
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_POINTER_UP -> { spread = 0f; lastX = Float.NaN }
            MotionEvent.ACTION_UP -> end(x, y, !moved && !pinched)
            MotionEvent.ACTION_CANCEL -> end(x, y, false)
        }
        return true
    }

    private fun spreadOf(e: MotionEvent) = hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1))

    private fun editDown(x: Float, y: Float) {
        mode = Mode.CAMERA
        if (overlay.pluginUiAt(x, y)) { mode = Mode.PLUGIN_UI; return }
        pluginMouse = studio.pluginMouseEvent("Button1Down", x, y)
        val gui = synchronized(studio.lock) { overlay.selectedGui }
        val h = gui?.let { overlay.handleAt(it, x, y) }
        if (gui != null && h != null) {
            guiDrag = overlay.beginDrag(gui, h)
            if (guiDrag != null) { mode = Mode.GUI; return }
        }
        if (pluginMouse && studio.activePluginExclusive) return
        handleDrag = synchronized(studio.lock) { handleUnder(x, y) }
        if (handleDrag != null) mode = Mode.HANDLE
        else if (studio.boxSelect) mode = Mode.BOX
    }

    private fun playDown(x: Float, y: Float) {
        // A scroll region takes its drag even when it is not Active.
        overlayScroll = overlay.scrollAt(x, y)
        if (overlay.blocksAt(x, y) || overlayScroll != null) {
            mode = Mode.OVERLAY
            overlayHit = overlay.buttonAt(x, y)?.also { overlay.press(it, x, y) }
            return
        }
        mode = Mode.PLAY
        synchronized(studio.lock) { studio.play?.pointerDown(x, y) }
    }

    private fun drag(x: Float, y: Float) {
        if (mode == Mode.PLAY) synchronized(studio.lock) {
            val ps = studio.play ?: return
            if (moved) ps.cameraDrag(x - lastX, y - lastY)
            ps.pointerMove(x, y)
            return
        }
        if (pluginMouse) studio.pluginMouseEvent("Move", x, y)
        // A handle follows at once (its snap takes up a shaking finger); the rest wait for the slop.
        if (mode == Mode.HANDLE) return dragHandle(x, y)
        if (!moved) return
        when (mode) {
            Mode.CAMERA -> studio.rotateEditCamera((x - lastX) * TURN / density, (y - lastY) * TURN / density)
            Mode.GUI -> guiDrag?.let { overlay.dragTo(it, x - downX, y - downY) }
            Mode.BOX -> { hud.box = RectF(minOf(downX, x), minOf(downY, y), maxOf(downX, x), maxOf(downY, y)); hud.invalidate() }
            Mode.OVERLAY -> overlayScroll?.let { overlay.scrollBy(it, x - lastX, y - lastY) }
            else -> {}
        }
    }

    /** Ends the gesture; [tap] when it never moved past the slop nor pinched. Closes any undo step. */
    private fun end(x: Float, y: Float, tap: Boolean) {
        when (mode) {
            Mode.PLAY -> synchronized(studio.lock) {
                val ps = studio.play ?: return@synchronized
                ps.pointerUp(x, y)
                if (tap) ps.tap(x, y)
            }
            Mode.OVERLAY -> overlayHit?.let { overlay.release(it, x, y, tap) }
            Mode.PLUGIN_UI -> if (tap) overlay.tap(x, y)
            Mode.GUI -> overlay.endDrag()
            Mode.HANDLE -> synchronized(studio.lock) { studio.undo.commit() }
            Mode.BOX -> hud.box?.let { r -> hud.box = null; hud.invalidate(); boxSelect(r) }
            Mode.CAMERA -> {}
        }
        if (pluginMouse) studio.pluginMouseEvent("Button1Up", x, y)
        if (tap && mode in EDIT_TAPS) editTap(x, y)
        guiDrag = null; handleDrag = null; overlayHit = null; overlayScroll = null; pluginMouse = false
        mode = Mode.CAMERA
    }

    /** Selects the GUI object or part under the finger (toggles it with multiSelect); a miss clears the selection. */
    private fun editTap(x: Float, y: Float) {
        if (pluginMouse && studio.activePluginExclusive) return
        val target = overlay.pick(x, y) ?: synchronized(studio.lock) {
            val (o, d) = studio.view.screenRay(x, y)
            Geometry.raycast(studio.renderParts(), o, d, 5000f) { it["Locked"] != true }?.part?.let { owner(it) }
        }
        when {
            target == null -> if (!studio.multiSelect) studio.select(emptyList())
            studio.multiSelect -> studio.toggleSelect(target)
            else -> studio.select(listOf(target))
        }
    }

    /** The part itself with selectInsideModels, else its outermost Model below the services. */
    private fun owner(part: Instance): Instance {
        if (studio.selectInsideModels) return part
        var top = part
        var p = part.parent
        while (p != null && p !is DataModel && !p.isService) { if (p.isA("Model")) top = p; p = p.parent }
        return top
    }

    /** Selects what has its centre inside [r] (added to the selection with multiSelect). */
    private fun boxSelect(r: RectF) {
        val picked = synchronized(studio.lock) {
            val found = studio.renderParts().filter { p ->
                p["Locked"] != true && studio.view.project(PartData.cframe(p).position)?.let { r.contains(it[0], it[1]) } == true
            }.map { owner(it) }
            if (studio.multiSelect) studio.selection + found else found
        }
        studio.select(picked)
    }

    /** The tool handle within reach of the finger, its drag begun (and its undo step); null if none. */
    private fun handleUnder(x: Float, y: Float): HandleDrag? {
        val hs = Handles.compute(studio) ?: return null
        val v = studio.view
        var best: Handle? = null
        var bestD = REACH * density
        for (h in hs.handles) {
            val a = v.project(h.base) ?: continue
            val b = v.project(h.tip) ?: continue
            val d = segmentDistance(x, y, a, b)
            if (d <= bestD) { bestD = d; best = h }
        }
        val h = best ?: return null
        val a = v.project(h.base)!!
        val b = v.project(h.base + h.axis) ?: return null
        val dial = v.project(hs.center) ?: a
        studio.undo.begin(hs.tool.name.lowercase().replaceFirstChar { it.uppercase() })
        return HandleDrag(hs.tool, h.axis, hs.center,
            studio.selectedParts().map { Pose(it, PartData.cframe(it), PartData.size(it)) },
            floatArrayOf(b[0] - a[0], b[1] - a[1]), dial, atan2(y - dial[1], x - dial[0]))
    }

    /** Distance in pixels from (x, y) to the screen segment a–b. */
    private fun segmentDistance(x: Float, y: Float, a: FloatArray, b: FloatArray): Float {
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        val len2 = dx * dx + dy * dy
        val t = if (len2 < 1e-6f) 0f else (((x - a[0]) * dx + (y - a[1]) * dy) / len2).coerceIn(0f, 1f)
        return hypot(x - (a[0] + dx * t), y - (a[1] + dy * t))
    }

    /**
     * Puts the selection where the finger's drag takes it, from where it stood at the start: along
     * the axis by the drag's projection (Move, Scale: the part's side nearest the axis grows and
     * the opposite face stays), or about the axis through the centre by the finger's turn around
     * it (Rotate). With collisions on, a pose that would sink into another part is not taken.
     */
    private fun dragHandle(x: Float, y: Float) {
        val g = handleDrag ?: return
        synchronized(studio.lock) {
            val poses = if (g.tool == Tool.ROTATE) {
                val a = atan2(y - g.dial[1], x - g.dial[0])
                var da = a - g.lastAngle
                if (da > PI) da -= (2 * PI).toFloat() else if (da < -PI) da += (2 * PI).toFloat()
                g.angle += da; g.lastAngle = a
                // Screen y points down, so a clockwise turn on screen is a negative turn about an axis facing the camera.
                var turn = if (g.axis.dot(studio.view.camPos - g.center) > 0f) -g.angle else g.angle
                if (studio.rotSnapEnabled && studio.rotSnap > 0f) {
                    val step = Math.toRadians(studio.rotSnap.toDouble()).toFloat()
                    turn = (turn / step).roundToInt() * step
                }
                val r = CFrame.fromAxisAngle(g.axis, turn)
                g.start.map { Pose(it.part, (r * it.cf.rotationOnly()).withPosition(g.center + r * (it.cf.position - g.center)), it.size) }
            } else {
                val s = g.screenAxis
                val len2 = s[0] * s[0] + s[1] * s[1]
                if (len2 < 1e-6f) return
                var t = ((x - downX) * s[0] + (y - downY) * s[1]) / len2
                if (studio.snapEnabled && studio.moveSnap > 0f) t = (t / studio.moveSnap).roundToInt() * studio.moveSnap
                if (g.tool == Tool.MOVE) g.start.map { Pose(it.part, it.cf + g.axis * t, it.size) }
                else g.start.map {
                    val k = (0..2).maxBy { i -> abs(it.cf.column(i).dot(g.axis)) }
                    val grown = (it.size[k] + t).coerceAtLeast(MIN_SIZE)
                    val size = when (k) { 0 -> it.size.copy(x = grown); 1 -> it.size.copy(y = grown); else -> it.size.copy(z = grown) }
                    Pose(it.part, it.cf + g.axis * ((grown - it.size[k]) / 2f), size)
                }
            }
            if (studio.collisionsEnabled && poses.any { collides(it, g.start) }) return
            for (p in poses) {
                studio.setProp(p.part, "CFrame", p.cf)
                if (p.size != PartData.size(p.part)) studio.setProp(p.part, if (p.part.props.containsKey("size")) "size" else "Size", p.size)
            }
        }
    }

    /** True when [p], as a box, sinks into a collidable part outside the dragged ones. */
    private fun collides(p: Pose, dragged: List<Pose>): Boolean {
        val axes = listOf(p.cf.rightVector, p.cf.upVector, p.cf.backVector)
        val shape = ConvexShape(Geometry.corners(p.cf, p.size), axes, axes)
        val (lo, hi) = Geometry.worldAabb(p.cf, p.size)
        // The box test goes first: it rejects nearly every part before the scan of the dragged ones.
        return studio.renderParts().any { o ->
            o["CanCollide"] != false && Geometry.partAabb(o).let { (a, b) -> Geometry.aabbOverlap(lo, hi, a, b) } &&
                dragged.none { it.part === o } &&
                (Geometry.sat(shape, Geometry.shapeOf(o))?.magnitude ?: 0f) > TOUCHING
        }
    }

    companion object {
        /** The edit gestures that select when they end as a tap; a touch on a handle never does. */
        private val EDIT_TAPS = setOf(Mode.CAMERA, Mode.GUI, Mode.BOX)
        /** Edit camera turn, in radians per dp of drag. */
        private const val TURN = 0.008f
        /** How near a handle's arrow, in dp, a finger grabs it. */
        private const val REACH = 24f
        /** The smallest size a Scale drag leaves a side. */
        private const val MIN_SIZE = 0.05f
        /** Overlap, in studs, that still counts as resting against a part. */
        private const val TOUCHING = 0.01f
    }
}
