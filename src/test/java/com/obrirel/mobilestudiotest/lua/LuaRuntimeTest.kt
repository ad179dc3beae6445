/*
 * The Lua runtime driven as the program drives it: a real Studio under Robolectric with a new place, command-bar
 * code through Studio.runCommand, Script instances through the edit runtime's runScript, and game time advanced
 * by Studio.frame as the render thread does. Waits, BindableEvent handlers, tweens, require (once, and a cycle),
 * the signals tree changes fire with the child waits they wake, errors in the output, and shutdown.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.logged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every test shares the application's Studio, reset by newPlace. frames() advances game time by
 * 0.1 s per call to Studio.frame.
 */
@RunWith(RobolectricTestRunner::class)
class LuaRuntimeTest {
    private lateinit var studio: Studio

    @Before
    fun newPlace() {
        // Studio belongs to the application object, so each test reaches it through Robolectric's
        // application.
        studio = (RuntimeEnvironment.getApplication() as StudioApp).studio
        studio.newPlace()
        // Setting up a place may log, so the log is cleared before each test's own output.
        OutputLog.clear()
    }

    /** [n] frames of 0.1 s each, as the render thread gives them. */
    private fun frames(n: Int) = repeat(n) { studio.frame(0.1f) }

    /** A [cls] named [name] holding [source], put under [parent] (the workspace by default). */
    private fun script(name: String, source: String, cls: String = "Script", parent: Instance = studio.editModel.workspace) =
        InstanceFactory.create(cls).apply { this.name = name; this["Source"] = source.trimIndent(); setParent(parent) }

    @Test
    fun aScriptWaitsForGameTime() {
        studio.editRuntime.runScript(script("Waiter", """
            print("before")
            wait(1)
            print("after")
        """))
        // runScript has already run the script up to its wait, so "before" is logged with no frame
        // advanced.
        assertEquals(listOf("before"), logged())
        // Nine frames make 0.9 s of game time, still short of the 1 s wait.
        frames(9)
        assertEquals(listOf("before"), logged())
        // Two more frames bring game time to 1.1 s, past the wait, and the script resumes.
        frames(2)
        assertEquals(listOf("before", "after"), logged())
    }

    @Test
    fun aBindableEventRunsItsHandlerWithTheArguments() {
        studio.runCommand("""
            local ev = Instance.new("BindableEvent")
            ev.Event:Connect(function(a, b, t) print("got", a, b, t.k) end)
            ev:Fire("x", 2, {k = true})
        """.trimIndent())
        // The handler ran inside Fire and got all three arguments, including the table, whose
        // field k it reads.
        assertEquals(listOf("got x 2 true"), logged())
    }

    @Test
    fun aTweenMovesThePartToItsGoalAndCompletes() {
        studio.runCommand("""
            local p = Instance.new("Part")
            p.Name = "Mover"
            p.Position = Vector3.new(0, 0, 0)
            p.Parent = workspace
            local tw = game:GetService("TweenService"):Create(p, TweenInfo.new(1, Enum.EasingStyle.Linear),
                {Position = Vector3.new(10, 0, 0)})
            tw.Completed:Connect(function(state) print("completed", state) end)
            tw:Play()
        """.trimIndent())
        val part = studio.editModel.workspace.findFirstChild("Mover")!!
        // Five frames are half of the 1 s linear tween, so x is 5. The 0.01 tolerance allows for
        // summing 0.1f steps.
        frames(5)
        assertEquals(5f, PartData.cframe(part).position.x, 0.01f)
        // Completed has not fired halfway through.
        assertEquals(emptyList<String>(), logged())
        // Eleven frames in total reach 1.1 s. The part must sit exactly at the goal, and Completed
        // fires once with the Completed state.
        frames(6)
        assertEquals(Vector3(10f, 0f, 0f), PartData.cframe(part).position)
        assertEquals(listOf("completed Enum.PlaybackState.Completed"), logged())
    }

    @Test
    fun aModuleRunsOnceHoweverOftenItIsRequired() {
        val folder = InstanceFactory.create("Folder").apply { name = "Lib"; setParent(studio.editModel.workspace) }
        script("Counter", """
            print("loading")
            return {n = 0}
        """, "ModuleScript", folder)
        // User sits in the workspace next to Lib, so script.Parent.Lib.Counter and
        // workspace.Lib.Counter name the same module.
        studio.editRuntime.runScript(script("User", """
            local a = require(script.Parent.Lib.Counter)
            a.n += 1
            local b = require(workspace.Lib.Counter)
            print(a == b, b.n)
        """))
        // A single "loading", a == b, and n equal to 1 show that the second require returned the
        // cached table the first one had changed.
        assertEquals(listOf("loading", "true 1"), logged())
    }

    @Test
    fun modulesThatRequireEachOtherFail() {
        script("A", "return require(script.Parent.B)", "ModuleScript")
        script("B", "return require(script.Parent.A)", "ModuleScript")
        // pcall catches the error, so the false status and its message print together as one line
        // instead of an error entry.
        studio.runCommand("print(pcall(require, workspace.A))")
        assertEquals(listOf("false Requested module was required recursively"), logged())
    }

    @Test
    fun treeChangesFireTheInstanceSignalsAndWakeChildWaits() {
        studio.runCommand("""
            local box = Instance.new("Folder", workspace)
            box.Name = "Box"
            box.ChildAdded:Connect(function(c) print("added", c.Name) end)
            box.ChildRemoved:Connect(function(c) print("removed", c.Name) end)
            workspace.DescendantAdded:Connect(function(d) print("descendant", d.Name) end)
            task.spawn(function() print("waited", box:WaitForChild("Late").Name) end)
            task.spawn(function() print("timed out", box:WaitForChild("Never", 2)) end)
            local p = Instance.new("Part")
            p.Name = "Late"
            p.AncestryChanged:Connect(function(c, parent) print("ancestry", c.Name, parent) end)
            p.Parent = box
        """.trimIndent())
        // Checked after one frame. ChildAdded, DescendantAdded and AncestryChanged print before
        // the woken wait does. The DescendantAdded handler was connected after Box was parented,
        // so Box itself is not printed.
        frames(1)
        assertEquals(listOf("added Late", "descendant Late", "ancestry Late Box", "waited Late"), logged())
        // Clearing leaves only the output of the removal and of the timeout.
        OutputLog.clear()
        studio.runCommand("workspace.Box.Late.Parent = nil")
        // With the earlier frame, 2.1 s have passed since WaitForChild("Never", 2) began, so it
        // has given up and returned nil.
        frames(20)
        // The removal fires ChildRemoved, then AncestryChanged with a nil parent.
        assertEquals(listOf("removed Late", "ancestry Late nil", "timed out nil"), logged())
    }

    @Test
    fun aRuntimeErrorIsLoggedWithTheScriptNameAndLine() {
        studio.editRuntime.runScript(script("Broken", """
            local t = {}
            print(t.missing.field)
        """))
        assertEquals(listOf("Workspace.Broken:2: attempt to index ? (a nil value)"), logged(OutputLog.Level.ERROR))
    }

    @Test
    fun shutdownStopsAWaitingScript() {
        studio.editRuntime.runScript(script("Waiter", """
            print("before")
            wait(1)
            print("after")
        """))
        val rt = studio.editRuntime
        // Shuts down the same runtime that holds the waiting script.
        rt.shutdown()
        assertTrue(rt.stopped)
        // These frames make 2 s, well past the wait, so the missing "after" shows the suspended
        // script was never resumed.
        frames(20)
        assertEquals(listOf("before"), logged())
    }
}
