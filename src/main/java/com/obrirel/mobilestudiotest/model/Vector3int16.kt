/*
 * A whole-number 3D vector (the file format keeps each part as a signed 16-bit value).
 */
package com.obrirel.mobilestudiotest.model

data class Vector3int16(val x: Int, val y: Int, val z: Int) {
    override fun toString() = "$x, $y, $z"
}
