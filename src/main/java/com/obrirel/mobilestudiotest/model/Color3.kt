/*
 * Stores a colour as three float channels nominally in 0..1 and converts it to and from packed
 * ARGB integers, hex strings and HSV. Every output conversion goes through toChannel, which clamps
 * and rounds, so out-of-range channels from lerp still export as valid bytes.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Predstavljanje i manipulisanje vrijednostima boje. */
data class Color3(val r: Float, val g: Float, val b: Float) {

    fun toArgb(): Int {
        // Alpha is fixed at 255; e.g. (1, 0.5, 0) packs to 0xFFFF8000, since 0.5 * 255 = 127.5
        // rounds to 128.
        return (0xFF shl 24) or (toChannel(r) shl 16) or (toChannel(g) shl 8) or toChannel(b)
    }

    /**
     * t is not clamped, so t outside 0..1 extrapolates beyond both colours.
     */
    fun lerp(o: Color3, t: Float) = Color3(r + (o.r - r) * t, g + (o.g - g) * t, b + (o.b - b) * t)

    private fun toChannel(f: Float): Int = (f.coerceIn(0f, 1f) * 255f).roundToInt()

    /** Šestocifreni heksadecimalni string (RRGGBB) */
    fun toHex(): String = "%02X%02X%02X".format(toChannel(r), toChannel(g), toChannel(b))

    /** HSV model: [hue 0..1, saturation 0..1, value 0..1] */
    fun toHSV(): FloatArray {
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        var h = when {
            d == 0f -> 0f
            mx == r -> ((g - b) / d) % 6f
            mx == g -> ((b - r) / d + 2f)
            else    -> ((r - g) / d + 4f)
        } / 6f
        // The red case can be negative: (1, 0, 0.5) gives -0.5 / 6, which wraps to about 0.917.
        if (h < 0f) h += 1f
        val s = if (mx != 0f) d / mx else 0f
        return floatArrayOf(h, s, mx)
    }

    override fun toString(): String = "${toChannel(r)}, ${toChannel(g)}, ${toChannel(b)}"

    companion object {
        fun fromRGB(r: Int, g: Int, b: Int) = Color3(r / 255f, g / 255f, b / 255f)
        /**
         * Reads only the low 24 bits; any alpha in c is ignored.
         */
        fun fromArgb(c: Int) = fromRGB((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
        /** Парсира "#RRGGBB" ili "RRGGBB". Vraća null ako je format pogrešan. */
        fun fromHex(h: String): Color3? {
            val s = h.trim().removePrefix("#")
            if (s.length != 6) return null
            val v = s.toIntOrNull(16) ?: return null
            return fromArgb(v)
        }
        /** Kreira boju od HSV komponenti: vrijednosti opsega 0..1. */
        fun fromHSV(h: Float, s: Float, v: Float): Color3 {
            val i = (h * 6f).toInt()
            val f = h * 6f - i
            val p = v * (1f - s)
            val q = v * (1f - f * s)
            val t = v * (1f - (1f - f) * s)
            // Keeps the sector in 0..5, so h = 1 gives i = 6, which wraps back to sector 0.
            return when (((i % 6) + 6) % 6) {
                0 -> Color3(v, t, p); 1 -> Color3(q, v, p); 2 -> Color3(p, v, t)
                3 -> Color3(p, q, v); 4 -> Color3(t, p, v); else -> Color3(v, p, q)
            }
        }
    }
}
