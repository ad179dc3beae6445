/*
 * The 3D vector value used everywhere: part positions and sizes, directions, colours' HSV math in Lua. Immutable,
 * compared by value; toString is the Properties panel's "x, y, z" through fmtNum.
 */
package com.obrirel.mobilestudiotest.model

import kotlin.math.sqrt

data class Vector3(val x: Float, val y: Float, val z: Float) {
    val magnitude: Float get() = sqrt(x * x + y * y + z * z)

    /** Same direction with length 1; a zero vector stays zero (callers test its magnitude), never NaN. */
    val unit: Vector3 get() = magnitude.let { if (it == 0f) ZERO else Vector3(x / it, y / it, z / it) }

    fun dot(o: Vector3): Float = x * o.x + y * o.y + z * o.z
    fun cross(o: Vector3) = Vector3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun lerp(o: Vector3, t: Float) = Vector3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t)
    fun min(o: Vector3) = Vector3(minOf(x, o.x), minOf(y, o.y), minOf(z, o.z))
    fun max(o: Vector3) = Vector3(maxOf(x, o.x), maxOf(y, o.y), maxOf(z, o.z))
    fun abs() = Vector3(kotlin.math.abs(x), kotlin.math.abs(y), kotlin.math.abs(z))

    /** Component [i]: 0 x, 1 y, 2 z. */
    operator fun get(i: Int): Float = when (i) { 0 -> x; 1 -> y; else -> z }

    operator fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vector3) = Vector3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vector3(x * s, y * s, z * s)
    /** Component-wise product. */
    operator fun times(o: Vector3) = Vector3(x * o.x, y * o.y, z * o.z)
    operator fun div(s: Float) = Vector3(x / s, y / s, z / s)
    /** Component-wise quotient. */
    operator fun div(o: Vector3) = Vector3(x / o.x, y / o.y, z / o.z)
    operator fun unaryMinus() = Vector3(-x, -y, -z)

    override fun toString() = "${fmtNum(x)}, ${fmtNum(y)}, ${fmtNum(z)}"

    companion object {
        @JvmField val ZERO = Vector3(0f, 0f, 0f)
        @JvmField val ONE = Vector3(1f, 1f, 1f)
        @JvmField val X = Vector3(1f, 0f, 0f)
        @JvmField val Y = Vector3(0f, 1f, 0f)
        @JvmField val Z = Vector3(0f, 0f, 1f)

        /** The unit vector of axis [i] (0 X, 1 Y, 2 Z), as Enum.Axis numbers them. */
        fun axis(i: Int) = when (i) { 0 -> X; 1 -> Y; else -> Z }
    }
}
