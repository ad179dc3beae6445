/*
 * The game-GUI overlay's jobs, drawn onto a Bitmap-backed Canvas at 800×600: a ScreenGui from
 * StarterGui is drawn in play where its UDim2s say (read from the recorded hit rectangles), a tap
 * on its TextButton runs the button's script handlers, a TextBox takes text through its dialog and
 * fires FocusLost, and in edit a selected Frame dragged by its body moves as one undo step.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View.MeasureSpec
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.UDim2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a fresh PanelHost, studio and overlay, and the ScreenGui "Hud" is already under
 * StarterGui before the test body runs, so a test only adds its own children to it.
 */
@RunWith(RobolectricTestRunner::class)
class GuiOverlayTest {
    private val host = PanelHost()
    private val studio = host.studio
    private val overlay = GuiOverlay(host.activity, studio)
    /**
     * Horizontal offsets are multiplied by this density and vertical offsets use it too, so an
     * offset of 10 at density 2 becomes 20 px in the recorded rectangles.
     */
    private val d = overlay.resources.displayMetrics.density
    private val gui: Instance = make("ScreenGui", "Hud", studio.model.getService("StarterGui"))

    init {
        sizeView(studio)
        // The overlay is measured and laid out at exactly 800×600, the same size as the bitmap
        // draw() paints into, so scale parts of UDim2s resolve against these pixels.
        overlay.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 800, 600)
    }

    /**
     * The properties are written before setParent, so the instance joins its parent with them
     * already in place.
     */
    private fun make(cls: String, name: String, parent: Instance, vararg props: Pair<String, Any?>) =
        InstanceFactory.create(cls).also { i -> i.name = name; props.forEach { i[it.first] = it.second }; i.setParent(parent) }

    private fun draw() = overlay.draw(Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))

    /**
     * Play is started and stepped by two 1/60 s frames before the draw, so the hits read
     * afterwards are those of the running play copies and not of the StarterGui originals.
     */
    private fun play() { studio.startPlay(); studio.frame(1 / 60f); studio.frame(1 / 60f); draw() }

    /** The hit drawn for the play copy of the object named [name]. */
    private fun hit(name: String) = overlay.hits.single { it.inst.name == name }

    /**
     * Taps the centre of the hit's recorded rectangle; tap returns a Boolean, and the button test
     * asserts that it is true.
     */
    private fun tapOn(h: GuiOverlay.Hit) = overlay.tap(h.rect.centerX(), h.rect.centerY())

    /**
     * Walks from the single player under Players, through its PlayerGui, to the one descendant
     * with that name; single() throws if there is no player or if the name is not unique.
     */
    private fun playCopy(name: String) = studio.model.getService("Players").children.single()
        .findFirstChild("PlayerGui")!!.descendants().single { it.name == name }

    @Test
    fun screenGuiIsDrawnInPlayWhereItsUDim2Says() {
        // Horizontal scale resolves against the full 800 px, so the left edge is 0.25 × 800 = 200
        // plus 10 × d; the height is 0.1 of the game-area height plus 4 × d.
        make("TextButton", "Go", gui, "Position" to UDim2(0.25f, 10, 0.5f, -20), "Size" to UDim2(0f, 100, 0.1f, 4))
        play()
        val h = hit("Go")
        assertEquals(GuiOverlay.BUTTON, h.kind)
        // The game area starts below the top bar.
        val top = GuiOverlay.TOPBAR_INSET * d; val ah = 600 - top
        val x = 0.25f * 800 + 10 * d; val y = top + 0.5f * ah - 20 * d
        assertEquals(RectF(x, y, x + 100 * d, y + 0.1f * ah + 4 * d), h.rect)
    }

    @Test
    fun tapOnATextButtonRunsItsScriptHandlers() {
        val b = make("TextButton", "Go", gui, "Size" to UDim2(0f, 120, 0f, 50), "Text" to "")
        make("LocalScript", "Click", b, "Source" to """
            local b = script.Parent
            b.MouseButton1Click:Connect(function() b.Text = b.Text .. "click " end)
            b.Activated:Connect(function() b.Text = b.Text .. "activated" end)
        """.trimIndent())
        play()
        assertTrue(tapOn(hit("Go")))
        // The tap is followed by one frame before Text is read; "click activated" shows that
        // MouseButton1Click appended before Activated did.
        studio.frame(1 / 60f)
        assertEquals("click activated", playCopy("Go")["Text"])
    }

    @Test
    fun textBoxTakesTextThroughItsDialog() {
        val box = make("TextBox", "Name", gui, "Size" to UDim2(0f, 200, 0f, 40), "Text" to "")
        make("LocalScript", "Lost", box, "Source" to """
            local t = script.Parent
            t.FocusLost:Connect(function(enter) t.PlaceholderText = "lost " .. tostring(enter) end)
        """.trimIndent())
        play()
        assertEquals(GuiOverlay.TEXTBOX, hit("Name").kind)
        // The tap opens a dialog that answer fills with "Robin"; idle and one frame then let Text
        // and the FocusLost handler update the play copy, and the handler's "lost true" shows it
        // was passed true.
        tapOn(hit("Name"))
        answer(latestDialog(), "Robin")
        idle(); studio.frame(1 / 60f)
        assertEquals("Robin", playCopy("Name")["Text"])
        assertEquals("lost true", playCopy("Name")["PlaceholderText"])
    }

    @Test
    fun dragInEditMovesASelectedFrameAsOneUndoStep() {
        val start = UDim2(0f, 100, 0f, 100)
        val f = make("Frame", "Box", gui, "Position" to start, "Size" to UDim2(0f, 80, 0f, 60))
        studio.select(listOf(f))
        draw()
        // Drawing after the selection comes first; the !! fails the test if beginDrag returns no
        // drag.
        val s = overlay.beginDrag(f, -1)!!
        overlay.dragTo(s, 20 * d, 10 * d)
        // The dragTo offsets are totals measured from the drag's start rather than steps, so the
        // second call (37, 23) lands the frame at 100 + 37 = 137 and 100 + 23 = 123, not at 157,
        // 133.
        overlay.dragTo(s, 37 * d, 23 * d)
        overlay.endDrag()
        assertEquals(UDim2(0f, 137, 0f, 123), f["Position"])
        // One undo restores the start position and leaves canUndo false, so both dragTo calls and
        // endDrag together made a single step.
        studio.undo.undo()
        assertEquals(start, f["Position"])
        assertEquals(false, studio.undo.canUndo)
    }
}
