/*
 * Holds six clip planes pulled from a view-projection matrix so objects can be rejected before
 * drawing. set must run with the current frame's matrix before sphere or box is called.
 */
package com.obrirel.mobilestudiotest.render

import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/** Gribb/Hartmann plane extraction from the VP matrix, normalized once per frame. */
class Frustum {
    private val p = FloatArray(24) // 6 planes × (a,b,c,d), inward normals

    fun set(m: FloatArray) {
        var i = 0
        // Reading m as column-major, each plane is row 3 plus or minus row c, giving left, right,
        // bottom, top, near and far in that order.
        for (c in 0..2) for (s in 0..1) {
            val sg = if (s == 0) 1f else -1f
            val a = m[3] + sg * m[c]
            val b = m[7] + sg * m[4 + c]
            val e = m[11] + sg * m[8 + c]
            val d = m[15] + sg * m[12 + c]
            // Normalizing makes the plane value a true distance, which sphere compares to the
            // radius; the floor avoids dividing by zero.
            val len = sqrt(a * a + b * b + e * e).coerceAtLeast(1e-9f)
            p[i++] = a / len; p[i++] = b / len; p[i++] = e / len; p[i++] = d / len
        }
    }

    fun sphere(x: Float, y: Float, z: Float, r: Float): Boolean {
        var i = 0
        while (i < 24) {
            if (p[i] * x + p[i + 1] * y + p[i + 2] * z + p[i + 3] < -r) return false
            i += 4
        }
        return true
    }

    /** Positive-vertex AABB test: the box is out if its farthest corner along a plane normal is behind it. */
    fun box(x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float): Boolean {
        var i = 0
        while (i < 24) {
            val a = p[i]; val b = p[i + 1]; val e = p[i + 2]
            val x = if (a >= 0f) x1 else x0
            val y = if (b >= 0f) y1 else y0
            val z = if (e >= 0f) z1 else z0
            if (a * x + b * y + e * z + p[i + 3] < 0f) return false
            i += 4
        }
        return true
    }
}
