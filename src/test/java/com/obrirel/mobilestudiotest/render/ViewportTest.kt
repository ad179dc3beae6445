/*
 * The viewport's renderer driven as the GL thread would (GLES20 draws nothing under Robolectric):
 * on a Baseplate place with a block, a ball and a half-transparent part and a play-test started
 * before the frames, a few frames start the play (its character exists), StaticBatches takes every
 * part (in a visible chunk or loose) and the screen centre's ray of the sized view hits the
 * baseplate.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.StudioApp
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.InstanceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewportTest {
    @Test fun framesRunThePlayAndDrawThePlace() {
        val app = RuntimeEnvironment.getApplication() as StudioApp
        val studio = app.studio
        studio.newPlace()
        synchronized(studio.lock) {
            val ws = studio.model.findService("Workspace")!!
            for ((i, shape) in listOf(1, 0, 1).withIndex()) InstanceFactory.create("Part").apply {
                name = "P$i"
                set("shape", EnumValue(shape), false)
                set("CFrame", CFrame(30f + 6f * i, 2f, 0f), false)
                set("Anchored", true, false)
                if (i == 2) set("Transparency", 0.5f, false)
                setParent(ws)
            }
        }
        studio.startPlay()
        val play = studio.play!!
        assertNull(play.character)

        val r = ViewportRenderer(app, studio)
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, 800, 600)
        repeat(4) { r.onDrawFrame(null) }

        val character = play.character
        assertNotNull(character)
        synchronized(studio.lock) {
            val taken = r.batches.visible.flatMap { it.parts } + r.batches.loose
            for (n in listOf("Baseplate", "P0", "P1", "P2"))
                assertTrue(n, taken.any { it.name == n && it.root() === studio.model })
            // The transparent part is never batched.
            assertTrue(r.batches.loose.any { it.name == "P2" })
            val (o, d) = studio.view.screenRay(400f, 300f)
            val hit = Geometry.raycast(studio.renderParts(), o, d, 5000f) { !it.isDescendantOf(character!!) }
            assertEquals("Baseplate", hit?.part?.name)
        }
    }
}
