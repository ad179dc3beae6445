/*
 * The start command (README "Start the app"): the real MainActivity launched under Robolectric, with
 * the stand-in web server (stubs/) behind Settings.webBase, a few frames of the viewport's renderer
 * run as the GL thread would (Robolectric never gives the GLSurfaceView a surface), and a picture
 * of the screen written to target/screen.png. It presses New Baseplate on the start screen and
 * checks that the editor opened on the new Baseplate place and that the ribbon and the panes are
 * laid out.
 */
package com.obrirel.mobilestudiotest

import android.graphics.Bitmap
import android.view.View
import com.obrirel.mobilestudiotest.ui.StandIn
import com.obrirel.mobilestudiotest.ui.frames
import com.obrirel.mobilestudiotest.ui.idle
import com.obrirel.mobilestudiotest.ui.newBaseplate
import com.obrirel.mobilestudiotest.ui.surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartAppTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        newBaseplate(a)
        surface(a)
        frames(a, 5, 16)
        // The toolbox's first store page and thumbnails come from the stand-in on other threads.
        repeat(30) { Thread.sleep(20); idle(20) }

        val bmp = ScreenPicture.of(a.window.decorView)
        val png = File("target/screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${png.absolutePath}")

        assertEquals("Place 1.rbxl", a.studio.fileName)
        assertTrue(a.studio.editModel.workspace.findFirstChild("Baseplate") != null)
        for ((name, v) in listOf<Pair<String, View>>("ribbon" to a.ribbon, "Explorer" to a.explorer,
                "Properties" to a.properties, "Toolbox" to a.toolbox, "Output" to a.output, "viewport" to a.viewport))
            assertTrue(name, v.isShown && v.width > 0 && v.height > 0)
        assertTrue(png.length() > 0)
    }
}
