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
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.stubs.PlatformStub
import com.obrirel.mobilestudiotest.ui.newBaseplate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartAppTest {
    private lateinit var stub: PlatformStub

    @Before
    fun startStub() {
        stub = PlatformStub().start()
        Settings.webBase = stub.baseUrl
    }

    @After
    fun stopStub() {
        Settings.webBase = ""
        stub.stop()
    }

    @Test
    fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        newBaseplate(a)
        val r = a.viewport.renderer
        r.onSurfaceCreated(null, null)
        r.onSurfaceChanged(null, a.viewport.width, a.viewport.height)
        repeat(5) { r.onDrawFrame(null); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        // The toolbox's first store page and thumbnails come from the stand-in on other threads.
        repeat(30) { Thread.sleep(20); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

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
