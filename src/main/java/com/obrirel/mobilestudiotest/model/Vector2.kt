/*
 * The 2D vector value of GUI positions, plane velocities and screen points; immutable and compared by value.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.sqrt

data class Vector2(val x: Float, val y: Float) {
    val magnitude: Float get() = sqrt(x * x + y * y)

    /** Length 1 in the same direction; a zero vector stays zero. */
    val unit: Vector2 get() = magnitude.let { if (it == 0f) this else Vector2(x / it, y / it) }

    fun dot(o: Vector2): Float = x * o.x + y * o.y
    fun lerp(o: Vector2, t: Float) = Vector2(x + (o.x - x) * t, y + (o.y - y) * t)

    operator fun plus(o: Vector2) = Vector2(x + o.x, y + o.y)
    operator fun minus(o: Vector2) = Vector2(x - o.x, y - o.y)
    operator fun times(s: Float) = Vector2(x * s, y * s)
    /** Component-wise product. */
    operator fun times(o: Vector2) = Vector2(x * o.x, y * o.y)
    operator fun div(s: Float) = Vector2(x / s, y / s)
    operator fun unaryMinus() = Vector2(-x, -y)

    override fun toString() = "${fmtNum(x)}, ${fmtNum(y)}"
}
