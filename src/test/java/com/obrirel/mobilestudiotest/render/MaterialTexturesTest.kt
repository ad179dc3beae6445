/*
 * MaterialTextures.get decodes the bundled photos: the first call queues the decode and returns null, and once epoch
 * moves the texture is there, with the tile span of its set (pre2022 brick spans 16 studs; plastic is a normal map
 * only, 4 studs).
 */
package com.obrirel.mobilestudiotest.render

import org.robolectric.RuntimeEnvironment
import com.obrirel.mobilestudiotest.ui.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaterialTexturesTest {
    /** Asks until the background decode has settled (up to 10 s), then returns the cached texture. */
    private fun load(material: Int, modern: Boolean): MaterialTextures.MatTex {
        await { MaterialTextures.get(material, modern) != null }
        return MaterialTextures.get(material, modern)!!
    }

    @Test fun brickAndPlasticTexturesLoad() {
        MaterialTextures.init(RuntimeEnvironment.getApplication())
        val brick = load(848, false)
        assertNotNull(brick.color); assertNotNull(brick.normal)
        assertEquals(16f, brick.studsPerTile)
        val plastic = load(256, true)
        assertNull(plastic.color); assertNotNull(plastic.normal)
        assertEquals(4f, plastic.studsPerTile)
    }
}
