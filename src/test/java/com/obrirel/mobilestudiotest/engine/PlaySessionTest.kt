/*
 * Play-testing through the app's Studio as the frame loop drives it: startPlay (whose start runs on the next frame),
 * the character on the spawn, an unanchored part that falls, bounces and rests on the floor and fires a script's
 * Touched and TouchEnded handlers, walking with moveX/moveY, jumping, stopPlay giving back the edit model unchanged;
 * then the rules the play-test rests on: where scripts run, a spring pulls two loose parts to its free length, a
 * character that falls below FallenPartsDestroyHeight dies and respawns, and a tap on the ground walks there in the
 * "Tap to Move" movement mode.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.PlaceFactory
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.ui.logged
import com.obrirel.mobilestudiotest.ui.sizeView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaySessionTest {
    private val studio = (RuntimeEnvironment.getApplication() as StudioApp).studio

    @Before
    fun view() {
        sizeView(studio)
        OutputLog.clear()
    }

    /** Runs [seconds] of frames at 30 fps, as the render thread would. */
    private fun run(seconds: Float) = repeat((seconds * 30).toInt()) { studio.frame(1f / 30f) }

    /**
     * startPlay, then the frame that runs its queued start. frame() steps at most 1/60 s for 50 ms after a queued job,
     * so the test waits that out as a real frame loop would, and the frames below step their full dt.
     */
    private fun startPlay() {
        studio.startPlay()
        assertNull(studio.play!!.character)
        studio.frame(1f / 60f)
        Thread.sleep(60)
    }

    private fun script(cls: String, parent: Instance, src: String) =
        InstanceFactory.create(cls).apply { set("Source", src.trimIndent(), false); setParent(parent) }

    private val root get() = studio.play!!.character!!.findFirstChild("HumanoidRootPart")!!
    private val rootPos get() = PartData.cframe(root).position

    @Test
    fun playTestSpawnsFallsTouchesWalksAndStopsCleanly() {
        studio.newPlace(PlaceFactory.Template.BASEPLATE)
        val edit = studio.editModel
        InstanceFactory.create("Part").apply {
            name = "Crate"
            set("size", Vector3(2f, 2f, 2f), false); set("CFrame", CFrame.at(Vector3(20f, 10f, 0f)), false)
            set("Anchored", false, false)
            setParent(edit.workspace)
        }
        script("Script", edit.findService("ServerScriptService")!!, """
            workspace.Crate.Touched:Connect(function(other) print("crate touched " .. other.Name) end)
            workspace.Crate.TouchEnded:Connect(function(other) print("crate left " .. other.Name) end)
        """)
        val saved = studio.serializePlace()

        startPlay()
        assertTrue(studio.isPlaying)
        // On the spawn (top y = 1): the R6 root stands 3 above its feet, put 0.1 above the spawn (then one step).
        val spawned = rootPos
        assertEquals(0f, spawned.x, 0.01f); assertEquals(4.1f, spawned.y, 0.1f); assertEquals(0f, spawned.z, 0.01f)
        val play = studio.model
        assertSame(studio.play!!.character, play.workspace.findFirstChild("Player1"))

        run(3f)
        val crate = play.workspace.findFirstChild("Crate")!!
        assertEquals(1f, PartData.cframe(crate).y, 0.05f)
        assertEquals(20f, PartData.cframe(crate).x, 0.05f)
        assertEquals(0f, studio.play!!.velocityOf(crate)!!.magnitude, 0.01f)
        // It bounces, so the touch ends and begins again, and it rests touching.
        assertTrue(logged().toString(), "crate left Baseplate" in logged())
        assertEquals("crate touched Baseplate", logged().last())
        // Standing still on the spawn.
        val standing = rootPos
        assertEquals(spawned.x, standing.x, 0.01f); assertTrue(standing.y < spawned.y + 0.01f)

        // The stick forward walks along the spawn's look direction (-Z) at WalkSpeed 16.
        studio.moveY = -1f
        run(1f)
        studio.moveY = 0f
        assertEquals(standing.z - 16f, rootPos.z, 1.5f); assertEquals(standing.x, rootPos.x, 0.1f)
        studio.moveX = 1f
        run(0.5f)
        studio.moveX = 0f
        assertEquals(standing.x + 8f, rootPos.x, 1f)
        // Stepped down off the spawn onto the baseplate (top y = 0), a stud lower.
        val ground = rootPos.y
        assertEquals(standing.y - 1f, ground, 0.05f)

        // Jump leaves the ground and comes back down.
        studio.play!!.requestJump()
        run(0.3f)
        assertTrue(rootPos.y > ground + 3f)
        run(1.5f)
        assertEquals(ground, rootPos.y, 0.05f)

        studio.stopPlay()
        assertNull(studio.play); assertSame(edit, studio.model)
        assertArrayEquals(saved, studio.serializePlace())
    }

    @Test
    fun scriptsRunOnceWhereThePlayTestRunsThem() {
        studio.newPlace()
        val dm = studio.editModel
        val sp = dm.findService("StarterPlayer")!!
        script("Script", dm.workspace, "print('workspace')")
        script("Script", dm.findService("ServerScriptService")!!, "print('server')")
        script("Script", dm.findService("ServerStorage")!!, "print('storage')")
        script("Script", dm.findService("ReplicatedStorage")!!, "print('replicated')")
        script("Script", dm.workspace, "print('disabled')").set("Disabled", true, false)
        script("LocalScript", dm.workspace, "print('local in workspace')")
        script("LocalScript", sp.findFirstChild("StarterPlayerScripts")!!, "print('player')")
        script("LocalScript", sp.findFirstChild("StarterCharacterScripts")!!, "print('character')")
        script("LocalScript", dm.findService("StarterGui")!!, "print('gui')")
        script("ModuleScript", dm.findService("ServerScriptService")!!, "print('module')")

        startPlay()
        run(0.5f)
        assertEquals(listOf("character", "gui", "player", "server", "workspace"), logged().sorted())
    }

    @Test
    fun aCharacterThatFallsOutOfTheWorldDiesAndRespawns() {
        studio.newPlace(PlaceFactory.Template.EMPTY)
        val dm = studio.editModel
        dm.workspace["FallenPartsDestroyHeight"] = -50f
        dm.findService("Players")!!["RespawnTime"] = 1f
        script("Script", dm.findService("ServerScriptService")!!, """
            game.Players.PlayerAdded:Connect(function(p)
                p.CharacterAdded:Connect(function(c)
                    print("added")
                    c:WaitForChild("Humanoid").Died:Connect(function() print("died") end)
                end)
            end)
        """)
        startPlay()
        val first = studio.play!!.character!!
        // Off the 12-stud spawn, into the void.
        studio.moveX = 1f
        run(1f)
        studio.moveX = 0f
        run(1.5f)
        assertTrue(studio.play!!.isDead || studio.play!!.character !== first)
        run(1.5f)
        val second = studio.play!!.character!!
        assertTrue(second !== first); assertNull(first.parent)
        assertNotNull(second.parent)
        assertEquals(0f, rootPos.x, 0.01f)
        assertEquals(listOf("added", "died", "added"), logged())
    }

    @Test
    fun aSpringPullsTwoLoosePartsTogether() {
        studio.newPlace(PlaceFactory.Template.BASEPLATE)
        val ws = studio.editModel.workspace
        val ends = listOf("A" to -5f, "B" to 5f).map { (n, x) ->
            val part = InstanceFactory.create("Part").apply {
                name = n; set("size", Vector3(2f, 2f, 2f), false); set("CFrame", CFrame.at(Vector3(x, 1f, 30f)), false)
                set("Anchored", false, false); setParent(ws)
            }
            InstanceFactory.create("Attachment").apply { setParent(part) }
        }
        InstanceFactory.create("SpringConstraint").apply {
            set("Attachment0", ends[0], false); set("Attachment1", ends[1], false)
            set("Stiffness", 500f, false); set("Damping", 20f, false); set("FreeLength", 4f, false)
            setParent(ws)
        }
        startPlay()
        run(2f)
        val pos = listOf("A", "B").map { PartData.cframe(studio.model.workspace.findFirstChild(it)!!).position }
        assertEquals(4f, (pos[1] - pos[0]).magnitude, 0.5f)
        studio.stopPlay()
    }

    @Test
    fun aTapWalksThereInTapToMoveMode() {
        studio.newPlace(PlaceFactory.Template.BASEPLATE)
        Settings.movementMode = "Tap to Move"
        try {
            startPlay()
            run(1f)
            // Ten studs ahead of the character, on the baseplate, tapped where the play camera shows it.
            val target = Vector3(rootPos.x, 0f, rootPos.z - 10f)
            sizeView(studio)
            val px = studio.view.project(target)!!
            studio.play!!.tap(px[0], px[1])
            run(2f)
            assertEquals(target.x, rootPos.x, 1.3f); assertEquals(target.z, rootPos.z, 1.3f)
        } finally {
            Settings.movementMode = "Dynamic Thumbstick"
            studio.stopPlay()
        }
    }
}
