package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector3

/**
 * What a part submits for drawing: a reference to a shared mesh buffer plus
 * the per-instance state (frame, scale, color, material, texture binding).
 */
class BatchSpec(
    val mesh: FloatArray,
    val cube: Boolean,
    val cf: CFrame,
    val scale: Vector3,
    val r: Float,
    val g: Float,
    val b: Float,
    val emissive: Boolean,
    val mat: FloatArray,
    val surfA: Vector3?,
    val surfB: Vector3?,
    val kind: Int,
    val tex: TexBind?,
    val pending: Boolean,
    // floats per vertex in [mesh]
    val stride: Int = 6,
    val offset: Vector3 = Vector3.ZERO,
)
