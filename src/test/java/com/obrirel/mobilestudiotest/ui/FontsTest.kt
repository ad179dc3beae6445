/*
 * Fonts.of loads the bundled file for a TextLabel's font, both from a FontFace and from a legacy Font enum, rather than
 * the system sans-serif. Robolectric's legacy Typeface shadow records the asset path a typeface was created from, and
 * the fallback never has one, so that path tells which file was used.
 */
package com.obrirel.mobilestudiotest.ui

import org.robolectric.RuntimeEnvironment
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTypeface

@RunWith(RobolectricTestRunner::class)
class FontsTest {
    private fun fileOf(label: Instance): String {
        Fonts.init(RuntimeEnvironment.getApplication().assets)
        return Shadow.extract<ShadowTypeface>(Fonts.of(label).typeface).fontDescription.familyName
    }

    @Test fun fontFaceAndLegacyFontLoadBundledFiles() {
        val bold = Instance("TextLabel")
        bold.set("FontFace", FontValue("rbxasset://fonts/families/Montserrat.json", 700, 0, ""), false)
        assertEquals("fonts/Montserrat-Bold.ttf", fileOf(bold))
        val bangers = Instance("TextLabel")
        bangers.set("Font", EnumValue(22), false)
        assertEquals("fonts/Bangers.ttf", fileOf(bangers))
        // A FontFace with no family gives way to the Font enum.
        bangers.set("FontFace", FontValue("", 400, 0, ""), false)
        assertEquals("fonts/Bangers.ttf", fileOf(bangers))
    }
}
