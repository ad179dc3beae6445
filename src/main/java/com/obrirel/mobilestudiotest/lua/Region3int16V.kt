/*
 * Region3int16: a whole-number box given by its two corners, kept in the order they were given.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Vector3int16

class Region3int16V(val min: Vector3int16, val max: Vector3int16) {
    override fun toString(): String = "$min; $max"
}
