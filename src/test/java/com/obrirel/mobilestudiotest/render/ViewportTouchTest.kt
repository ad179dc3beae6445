/*
 * Touch on the real MainActivity's viewport: MotionEvents dispatched to the frame that holds the
 * viewport, the GUI overlay and the play controls, with the renderer driven as the GL thread
 * would at the viewport's laid-out size. In edit a tap on a part selects it, a drag on its +X
 * move handle moves it by the snap step (Undo moves it back), a drag on empty space turns the
 * camera, and with Box select on a drag around two parts selects both for Union; in play a tap on
 * a part with a ClickDetector runs its script, the thumbstick walks the character, the jump button
 * makes it leave the ground and a drag scrolls a ScrollingFrame that is not Active.
 */
package com.obrirel.mobilestudiotest.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obrirel.mobilestudiotest.MainActivity
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.StandIn
import com.obrirel.mobilestudiotest.ui.frames
import com.obrirel.mobilestudiotest.ui.ribbon
import com.obrirel.mobilestudiotest.ui.surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ViewportTouchTest {
    @get:Rule val standIn = StandIn()
    private lateinit var a: MainActivity
    private lateinit var frame: ViewGroup
    private val studio get() = a.studio

    @Before
    fun start() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        frame = a.viewport.parent as ViewGroup
        surface(a)
        frames(a, 3, 60)
    }

    /** Steps [seconds] of play at 30 fps. */
    private fun run(seconds: Float) = repeat((seconds * 30).toInt()) { synchronized(studio.lock) { studio.frame(1f / 30f) } }

    private fun touch(action: Int, x: Float, y: Float) {
        val e = MotionEvent.obtain(0L, 0L, action, x, y, 0)
        frame.dispatchTouchEvent(e)
        e.recycle()
    }

    private fun tap(p: FloatArray) { touch(MotionEvent.ACTION_DOWN, p[0], p[1]); touch(MotionEvent.ACTION_UP, p[0], p[1]) }

    /** A finger from [from] by ([dx], [dy]) in five moves, then lifted. */
    private fun drag(from: FloatArray, dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, from[0], from[1])
        for (i in 1..5) touch(MotionEvent.ACTION_MOVE, from[0] + dx * i / 5, from[1] + dy * i / 5)
        touch(MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy)
    }

    private fun screen(p: Vector3) = synchronized(studio.lock) { studio.view.project(p)!! }

    private fun centre(v: View) = floatArrayOf(v.left + v.width / 2f, v.top + v.height / 2f)

    @Test
    fun aTapSelectsAPartAndItsMoveHandleMovesItBySnapSteps() {
        val part = studio.insertObject("Part")
        studio.select(emptyList())
        frames(a, 3, 60)
        tap(screen(PartData.cframe(part).position))
        assertEquals(listOf(part), studio.selection)

        frames(a, 3, 60)
        val x0 = PartData.cframe(part).x
        val h = synchronized(studio.lock) { Handles.compute(studio)!!.handles[0] }
        val base = screen(h.base); val tip = screen(h.tip); val stud = screen(h.base + h.axis)
        // 1.3 studs along +X on screen snaps to 1 (moveSnap).
        drag(floatArrayOf((base[0] + tip[0]) / 2f, (base[1] + tip[1]) / 2f), (stud[0] - base[0]) * 1.3f, (stud[1] - base[1]) * 1.3f)
        assertEquals(x0 + studio.moveSnap, PartData.cframe(part).x, 1e-3f)
        studio.undo.undo()
        assertEquals(x0, PartData.cframe(part).x, 1e-3f)
    }

    @Test
    fun aDragTurnsTheEditCamera() {
        val yaw = studio.camera.yaw
        drag(floatArrayOf(a.viewport.width / 2f, a.viewport.height / 4f), 200f, 0f)
        run(1f)
        // 0.008 rad per dp, at density 1.
        assertEquals(yaw + 1.6f, studio.camera.yaw, 0.05f)
    }

    @Test
    fun aBoxDragSelectsTwoPartsForUnion() {
        // Left of the SpawnLocation, which the box leaves out.
        val parts = listOf(-15f, -11f).map { x -> studio.insertObject("Part").also { it["CFrame"] = CFrame.at(Vector3(x, 0.5f, 0f)) } }
        studio.select(emptyList())
        ribbon(a, "Box select")
        frames(a, 3, 60)
        val p0 = screen(PartData.cframe(parts[0]).position); val p1 = screen(PartData.cframe(parts[1]).position)
        val from = floatArrayOf(minOf(p0[0], p1[0]) - 30f, minOf(p0[1], p1[1]) - 30f)
        drag(from, maxOf(p0[0], p1[0]) + 30f - from[0], maxOf(p0[1], p1[1]) + 30f - from[1])
        assertEquals(parts.toSet(), studio.selection.toSet())
        ribbon(a, "Model"); ribbon(a, "Union")
        assertEquals(listOf("UnionOperation"), studio.selection.map { it.className })
        assertTrue(parts.all { it.parent !== studio.editModel.workspace })
    }

    @Test
    fun inPlayADragScrollsAFrameThatIsNotActive() {
        synchronized(studio.lock) {
            val gui = InstanceFactory.create("ScreenGui").apply { setParent(studio.editModel.getService("StarterGui")) }
            InstanceFactory.create("ScrollingFrame").apply {
                name = "List"
                set("Position", UDim2(0f, 100, 0f, 100), false); set("Size", UDim2(0f, 200, 0f, 200), false)
                set("CanvasSize", UDim2(0f, 0, 0f, 1000), false)
                setParent(gui)
            }
        }
        studio.startPlay()
        frames(a, 3, 60)
        a.overlay.draw(Canvas(Bitmap.createBitmap(a.overlay.width, a.overlay.height, Bitmap.Config.ARGB_8888)))
        val list = studio.model.getService("Players").children.single().findFirstChild("PlayerGui")!!.descendants().single { it.name == "List" }
        drag(floatArrayOf(200f, 280f), 0f, -100f)
        assertTrue((list["CanvasPosition"] as Vector2).y > 50f)
    }

    @Test
    fun inPlayATapClicksTheStickWalksAndJumpJumps() {
        synchronized(studio.lock) {
            val button = InstanceFactory.create("Part")
            button.apply {
                name = "Button"
                set("size", Vector3(4f, 4f, 1f), false); set("CFrame", CFrame.at(Vector3(0f, 3f, -12f)), false)
                set("Anchored", true, false)
                InstanceFactory.create("ClickDetector").setParent(this)
                InstanceFactory.create("Script").apply {
                    set("Source", "script.Parent.ClickDetector.MouseClick:Connect(function() print('clicked') end)", false)
                    setParent(button)
                }
                setParent(studio.editModel.workspace)
            }
        }
        OutputLog.clear()
        studio.startPlay()
        frames(a, 3, 60)
        Thread.sleep(60)
        run(1f)
        a.viewport.renderer.onDrawFrame(null)
        val button = studio.model.workspace.findFirstChild("Button")!!
        tap(screen(PartData.cframe(button).position))
        run(0.1f)
        assertTrue(OutputLog.snapshot().any { it.text == "clicked" })

        val root = studio.play!!.character!!.findFirstChild("HumanoidRootPart")!!
        val x0 = PartData.cframe(root).x
        val stick = centre(a.hud.stick)
        touch(MotionEvent.ACTION_DOWN, stick[0], stick[1])
        touch(MotionEvent.ACTION_MOVE, stick[0] + 80f, stick[1])
        run(0.5f)
        touch(MotionEvent.ACTION_UP, stick[0] + 80f, stick[1])
        assertEquals(x0 + 8f, PartData.cframe(root).x, 1.5f)

        run(0.5f)
        val ground = PartData.cframe(root).y
        val jump = centre(a.hud.jump)
        touch(MotionEvent.ACTION_DOWN, jump[0], jump[1])
        run(0.3f)
        touch(MotionEvent.ACTION_UP, jump[0], jump[1])
        assertTrue(PartData.cframe(root).y > ground + 3f)
    }
}
