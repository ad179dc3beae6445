/*
 * The editor's jobs run through the app's own Studio the way the program drives them: new place from each template,
 * open and save, insert, the edit commands with undo and redo, solid modeling and the command bar. There is no GL
 * viewport yet, so each test sets the view once (spawn points cast the screen-centre ray) and drives frames itself.
 */
package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.format.RbxBinaryWriter
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.logged
import com.obrirel.mobilestudiotest.ui.sizeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every test except the command-bar one starts with newPlace, so its assertions see a fresh place
 * rather than whatever the shared Studio held before.
 */
@RunWith(RobolectricTestRunner::class)
class StudioTest {
    /**
     * The Studio comes from the running application, so the tests drive the same object the app
     * itself uses.
     */
    private val studio = (RuntimeEnvironment.getApplication() as StudioApp).studio
    /**
     * This is a getter, so it reads studio.model on each use; newPlace and replaceEditModel swap
     * the model, and a stored workspace would still point at the old place.
     */
    private val ws get() = studio.model.workspace

    @Before
    fun view() {
        // Snapping is switched off and the view is sized before any test body runs, because the
        // inserts below place things by casting the screen-centre ray through that view.
        studio.snapEnabled = false
        sizeView(studio)
        // The log is cleared here so that logged() in the command-bar test sees only that test's
        // lines.
        OutputLog.clear()
    }

    /** An anchored block of [size] at [pos] under Workspace, put there without undo. */
    private fun part(name: String, pos: Vector3, size: Vector3 = Vector3(4f, 2f, 2f)): Instance =
        InstanceFactory.create("Part").apply {
            // this.name is needed because the parameter name shadows the Instance's name property
            // inside apply.
            this.name = name
            set("size", size, false); set("CFrame", CFrame.at(pos), false); set("Anchored", true, false)
            // The parent is set last, so the part enters Workspace with its size, CFrame and
            // Anchored already set.
            setParent(ws)
        }

    @Test
    fun newPlaceBuildsEachTemplate() {
        // The templates run one after another on the same Studio, so each pass also shows that
        // nothing carries over from the previous place: the file name resets, the place is not
        // dirty and there is nothing to undo.
        for (t in PlaceFactory.Template.values()) {
            studio.newPlace(t)
            val base = ws.findFirstChild("Baseplate")
            when (t) {
                PlaceFactory.Template.BASEPLATE -> assertEquals(Vector3(2048f, 16f, 2048f), PartData.size(base!!))
                PlaceFactory.Template.CLASSIC -> assertEquals(Vector3(512f, 20f, 512f), PartData.size(base!!))
                PlaceFactory.Template.EMPTY -> assertNull(base)
            }
            // Even the EMPTY template, which has no Baseplate, still gets a SpawnLocation and the
            // StarterCharacterScripts folder.
            assertNotNull(ws.findFirstChildOfClass("SpawnLocation"))
            assertNotNull(studio.model.findService("StarterPlayer")!!.findFirstChildOfClass("StarterCharacterScripts"))
            assertEquals("Place1.rbxl", studio.fileName)
            assertFalse(studio.dirty); assertFalse(studio.undo.canUndo)
        }
    }

    @Test
    fun savedPlaceOpensAgainAndSelectionExports() {
        studio.newPlace()
        val tower = part("Tower", Vector3(3f, 5f, -2f))
        val bytes = studio.serializePlace()
        // Round trip: the bytes from serializePlace are parsed back into a document, built into a
        // new model and swapped in under the name Tower.rbxl, so the Tower found afterwards is a
        // fresh instance with the same CFrame.
        studio.replaceEditModel(PlaceFactory.fromDocument(studio.loadDocumentBytes(bytes)), null, "Tower.rbxl", false)
        val back = ws.findFirstChild("Tower")!!
        assertTrue(back !== tower)
        assertEquals(CFrame.at(Vector3(3f, 5f, -2f)), PartData.cframe(back))
        // After loading, Workspace's CurrentCamera property must refer to the Camera child that
        // the load produced.
        assertNotNull(ws.findFirstChild("Baseplate")); assertSame(ws["CurrentCamera"], ws.findFirstChildOfClass("Camera"))
        assertEquals("Tower.rbxl", studio.fileName)

        // Workspace is selected along with Tower, yet the exported document has Tower as its only
        // root, so serializeSelection leaves Workspace out.
        studio.select(listOf(back, ws))
        val doc = studio.loadDocumentBytes(studio.serializeSelection()!!)
        assertEquals(listOf("Tower"), doc.roots.map { it.name })
    }

    @Test
    fun insertPartMakesEachShapeOnTheGround() {
        studio.newPlace()
        // Each pair is a shape number and the class it must produce: shapes 1, 0 and 2 all give a
        // plain Part, 3 gives a WedgePart and 4 a CornerWedgePart.
        for ((shape, cls) in listOf(1 to "Part", 0 to "Part", 2 to "Part", 3 to "WedgePart", 4 to "CornerWedgePart")) {
            studio.insertPart(shape)
            val p = studio.selection.single()
            assertEquals(cls, p.className); assertSame(ws, p.parent)
            assertEquals(shape, PartData.shape(p))
            assertEquals(true, p["Anchored"])
            // Resting on the spawn (top y = 1), which the view's centre ray meets at the origin.
            assertEquals(1f + PartData.size(p).y / 2f, PartData.cframe(p).position.y, 1e-3f)
            if (shape == 0) assertEquals(Vector3(2f, 2f, 2f), PartData.size(p))
            // Each part is deleted before the next insert, so the next one rests on the spawn
            // again rather than on this part.
            studio.deleteSelection()
        }
    }

    @Test
    fun insertObjectGoesIntoTheRightParent() {
        studio.newPlace()
        val a = part("A", Vector3(0f, 1f, 0f)); val b = part("B", Vector3(10f, 1f, 0f))
        studio.select(listOf(a))
        // The Fire goes under the selected part, while the Model goes to Workspace even though a
        // part is selected.
        assertSame(a, studio.insertObject("Fire").parent)
        assertSame(ws, studio.insertObject("Model").parent)
        studio.select(emptyList())
        // With nothing selected, a TextLabel gets a new ScreenGui under StarterGui to hold it.
        val label = studio.insertObject("TextLabel")
        assertEquals("ScreenGui", label.parent!!.className)
        assertSame(studio.model.findService("StarterGui"), label.parent!!.parent)

        studio.select(listOf(a, b))
        // With two parts selected, the rope goes under the first and gets an Attachment in each
        // part; its Length of 10 is the distance from A at x 0 to B at x 10.
        val rope = studio.insertObject("RopeConstraint")
        assertSame(a, rope.parent)
        val a0 = rope["Attachment0"] as Instance; val a1 = rope["Attachment1"] as Instance
        assertSame(a, a0.parent); assertSame(b, a1.parent)
        assertEquals(10f, (rope["Length"] as Number).toFloat(), 1e-3f)
        // One undo removes the rope and both attachments together.
        studio.undo.undo()
        assertNull(rope.parent); assertTrue(a.children.none { it.className == "Attachment" })
    }

    @Test
    fun insertDocumentPlacesModelAndGuiAsOneStep() {
        studio.newPlace()
        val model = InstanceFactory.create("Model").apply { name = "House" }
        InstanceFactory.create("Part").apply {
            set("size", Vector3(4f, 4f, 4f), false); set("CFrame", CFrame.at(Vector3(100f, 50f, 100f)), false)
            attachRaw(model)
        }
        val gui = InstanceFactory.create("ScreenGui").apply { name = "Hud" }
        // The model and the gui are written to bytes and parsed back, so insertDocument receives
        // the same kind of document a file load gives.
        val doc = studio.loadDocumentBytes(RbxBinaryWriter.write(listOf(model, gui), emptyMap()))
        studio.insertDocument(doc)
        val house = ws.findFirstChild("House")!!
        assertSame(studio.model.findService("StarterGui"), studio.model.findService("StarterGui")!!.findFirstChild("Hud")!!.parent)
        // Moved onto the spawn where the view's centre ray (from (0,20,40) to the origin) meets its top.
        assertEquals(Vector3(0f, 3f, 2f), PartData.cframe(house.children.single()).position)
        // House and Hud are both selected after the insert, and a single undo removes both.
        assertEquals(2, studio.selection.size)
        studio.undo.undo()
        assertNull(ws.findFirstChild("House")); assertNull(studio.model.findService("StarterGui")!!.findFirstChild("Hud"))
    }

    @Test
    fun propertyAndParentEditsUndoAndRedo() {
        studio.newPlace()
        val a = part("A", Vector3(0f, 1f, 0f))
        val folder = studio.insertObject("Folder", ws)
        studio.select(listOf(a))
        assertEquals(listOf(a), studio.selection)
        studio.setProp(a, "Transparency", 0.5f)
        studio.reparent(a, folder)
        assertTrue(studio.dirty)
        // Undos run in reverse order: the first puts A back under Workspace, the second restores
        // Transparency 0, and the two redos reapply both edits.
        studio.undo.undo()
        assertSame(ws, a.parent)
        studio.undo.undo()
        assertEquals(0f, a["Transparency"])
        studio.undo.redo(); studio.undo.redo()
        assertEquals(0.5f, a["Transparency"]); assertSame(folder, a.parent)
    }

    @Test
    fun deleteDuplicateAndClipboardUndo() {
        studio.newPlace()
        val a = part("A", Vector3(0f, 1f, 0f))
        // Workspace is in the selection, but duplicating yields only the single copy of A.
        studio.select(listOf(a, ws))
        studio.duplicateSelection()
        val copy = studio.selection.single()
        assertTrue(copy !== a); assertEquals("A", copy.name); assertSame(ws, copy.parent)
        studio.undo.undo()
        assertNull(copy.parent)

        studio.select(listOf(a))
        studio.cutSelection()
        assertNull(a.parent); assertTrue(studio.hasClipboard)
        // After the cut, two pastes add two copies of A; three undos reverse both pastes and the
        // cut, leaving the original A as the only one.
        studio.paste(null); studio.paste(null)
        assertEquals(2, ws.children.count { it.name == "A" })
        studio.undo.undo(); studio.undo.undo(); studio.undo.undo()
        assertSame(ws, a.parent); assertEquals(1, ws.children.count { it.name == "A" })

        studio.select(listOf(a))
        // One undo after copy and delete brings A back, so copySelection adds no undo step that
        // would have to be undone first.
        studio.copySelection(); studio.deleteSelection()
        assertNull(a.parent)
        studio.undo.undo()
        assertSame(ws, a.parent)
        studio.undo.redo()
        assertNull(a.parent)
    }

    @Test
    fun groupUngroupAndAnchorUndo() {
        studio.newPlace()
        val a = part("A", Vector3(0f, 1f, 0f)); val b = part("B", Vector3(5f, 1f, 0f))
        // B is unanchored directly, without undo, so setAnchored visibly changes it and its undo
        // brings back false.
        b["Anchored"] = false
        studio.select(listOf(a, b))
        studio.groupSelection()
        val g = studio.selection.single()
        assertEquals("Model", g.className); assertSame(ws, g.parent)
        // The group keeps the selection order as its children's order.
        assertEquals(listOf(a, b), g.children)
        studio.setAnchored(true)
        assertEquals(true, b["Anchored"])
        studio.undo.undo()
        assertEquals(false, b["Anchored"])
        studio.select(listOf(g))
        studio.ungroupSelection()
        assertNull(g.parent); assertSame(ws, a.parent); assertSame(ws, b.parent)
        // The first undo reverses the ungroup and the second reverses the grouping; setAnchored
        // was already undone before these.
        studio.undo.undo()
        assertSame(ws, g.parent); assertSame(g, a.parent)
        studio.undo.undo()
        assertNull(g.parent); assertSame(ws, a.parent)
    }

    @Test
    fun solidModelingUnionSeparateIntersectNegate() {
        studio.newPlace()
        // A spans x -2..2 and B spans x 0..4, so their union is 6 wide (-2..4) and their
        // intersection 2 wide (0..2).
        val a = part("A", Vector3(0f, 1f, 0f)); val b = part("B", Vector3(2f, 1f, 0f))
        studio.select(listOf(a, b))
        // combine and separate return null when they succeed; with one part selected, negate
        // returns 1.
        assertNull(SolidModeling.combine(studio, false))
        val union = studio.selection.single()
        assertEquals("UnionOperation", union.className); assertSame(ws, union.parent)
        assertEquals(listOf(a, b), SolidModeling.sources(union))
        assertNotNull(SolidModeling.result(union))
        assertEquals(Vector3(6f, 2f, 2f), PartData.size(union))
        // A source's new transparency reaches the faces it gives the union.
        a["Transparency"] = 0.5f
        assertEquals(0.5f, SolidModeling.result(union)!!.styles[0].transparency)

        assertNull(SolidModeling.separate(studio))
        assertNull(union.parent); assertSame(ws, a.parent); assertSame(ws, b.parent)
        // After separate, B is back at its own CFrame of (2,1,0).
        assertEquals(CFrame.at(Vector3(2f, 1f, 0f)), PartData.cframe(b))

        studio.select(listOf(a, b))
        assertNull(SolidModeling.combine(studio, true))
        val inter = studio.selection.single()
        assertEquals("IntersectOperation", inter.className)
        assertEquals(Vector3(2f, 2f, 2f), PartData.size(inter))
        studio.undo.undo()
        assertNull(inter.parent); assertSame(ws, a.parent)

        studio.select(listOf(b))
        assertEquals(1, SolidModeling.negate(studio))
        val neg = studio.selection.single()
        assertEquals("NegateOperation", neg.className); assertNull(b.parent); assertSame(ws, neg.parent)
        studio.select(listOf(a, neg))
        assertNull(SolidModeling.combine(studio, false))
        // A (x -2..2) with the negated B (x 0..4) cut away: x -2..0 is left.
        assertEquals(2f, PartData.size(studio.selection.single()).x, 1e-3f)
        // These two undos reverse the last union and then the negate, which puts B back and takes
        // the negated part out.
        studio.undo.undo(); studio.undo.undo()
        assertSame(ws, b.parent); assertNull(neg.parent)
    }

    @Test
    fun commandBarPrintsAndReportsErrors() {
        // A frame runs before the log is read for the print, while the two error checks read the
        // log without one.
        studio.runCommand("print(1+1)")
        studio.frame(1f / 60f)
        assertTrue("2" in logged())
        studio.runCommand("error('boom')")
        studio.runCommand("print(")
        // The runtime error and the unclosed print( each log exactly one error; the first of them
        // carries the message boom.
        val errors = logged(OutputLog.Level.ERROR)
        assertEquals(2, errors.size)
        assertTrue(errors[0], errors[0].contains("boom"))
    }
}
