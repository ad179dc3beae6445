/*
 * Immutable record of one ray hit: the struck instance, hit point, surface normal, distance and
 * material number.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.Vector3

class RayHitInfo(
    val inst: Instance,
    val position: Vector3,
    val normal: Vector3,
    val distance: Float,
    val material: Int,
)
