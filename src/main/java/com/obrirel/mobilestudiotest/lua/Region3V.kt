/*
 * Axis-aligned box stored as two corners; its center and size are recomputed on every read and
 * never cached.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector3

/**
 * Region3 — a world-axis-aligned box given by its min/max corners.
 */
class Region3V(val min: Vector3, val max: Vector3) {
    /** Box center as a CFrame. */
    val cframe: CFrame get() = CFrame.at((min + max) / 2f)
    /**
     * Example: corners (0,0,0) and (4,2,6) give size (4,2,6) and center (2,1,3).
     */
    val size: Vector3 get() = max - min

    override fun toString(): String = "${cframe.position}; $size"
}
