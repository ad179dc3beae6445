/*
 * Gradient (Perlin) noise for math.noise: smooth pseudo-random values in [-1, 1] that are 0 at
 * every point with whole-number coordinates.
 */
package com.obrirel.mobilestudiotest.lua

import kotlin.math.floor

object Noise {

    /** 0..255 shuffled once with a fixed seed and written twice, so p[i + 1] needs no wrap-around. */
    private val p: IntArray = (0 until 256).shuffled(java.util.Random(0)).let { (it + it).toIntArray() }

    /**
     * Classic 3D gradient noise: each corner of the unit cell around (x, y, z) picks one of 12
     * edge gradients from the hashed corner, the dot products with the offsets to the point are
     * blended with the fade curve 6t⁵ − 15t⁴ + 10t³. At a lattice point every offset is 0, so the
     * result is 0 there.
     */
    fun perlin(x: Double, y: Double, z: Double): Double {
        val fx = floor(x); val fy = floor(y); val fz = floor(z)
        val xi = fx.toInt() and 255; val yi = fy.toInt() and 255; val zi = fz.toInt() and 255
        val dx = x - fx; val dy = y - fy; val dz = z - fz
        val u = fade(dx); val v = fade(dy); val w = fade(dz)
        val a = p[xi] + yi; val aa = p[a] + zi; val ab = p[a + 1] + zi
        val b = p[xi + 1] + yi; val ba = p[b] + zi; val bb = p[b + 1] + zi
        val r = lerp(w,
            lerp(v,
                lerp(u, grad(p[aa], dx, dy, dz), grad(p[ba], dx - 1, dy, dz)),
                lerp(u, grad(p[ab], dx, dy - 1, dz), grad(p[bb], dx - 1, dy - 1, dz))),
            lerp(v,
                lerp(u, grad(p[aa + 1], dx, dy, dz - 1), grad(p[ba + 1], dx - 1, dy, dz - 1)),
                lerp(u, grad(p[ab + 1], dx, dy - 1, dz - 1), grad(p[bb + 1], dx - 1, dy - 1, dz - 1))))
        // The gradients have length √2, so a few points reach slightly past ±1.
        return r.coerceIn(-1.0, 1.0)
    }

    private fun fade(t: Double) = t * t * t * (t * (t * 6 - 15) + 10)

    private fun lerp(t: Double, a: Double, b: Double) = a + t * (b - a)

    /** The low 4 bits of [h] choose a gradient among the 12 cube-edge directions (4 repeated). */
    private fun grad(h: Int, x: Double, y: Double, z: Double): Double {
        val k = h and 15
        val a = if (k < 8) x else y
        val b = if (k < 4) y else if (k == 12 || k == 14) x else z
        return (if (k and 1 == 0) a else -a) + (if (k and 2 == 0) b else -b)
    }
}
