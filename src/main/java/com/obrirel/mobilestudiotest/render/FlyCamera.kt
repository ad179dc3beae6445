/*
 * Keeps a free-flying camera as a position plus yaw and pitch, deriving forward, right and up from
 * the angles on each read; at yaw 0 and pitch 0 it looks down -Z with right +X. lookAt and
 * setFromCFrame turn a direction back into angles, so any roll is dropped.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** The fly-cam. Y-up, angles in radians. */
class FlyCamera {
    var pos = Vector3(0f, 20f, 40f)
    var yaw = 0f      // rotation about +Y
    var pitch = -0.4f // rotation about camera-right; + looks UP
    var fov = 70f

    val forward: Vector3
        get() = Vector3(
            -sin(yaw) * cos(pitch), sin(pitch), -cos(yaw) * cos(pitch),
        )
    val right: Vector3 get() = Vector3(cos(yaw), 0f, -sin(yaw))
    val up: Vector3 get() = right.cross(forward).unit

    fun cframe(): CFrame = CFrame.lookAt(pos, pos + forward)

    fun lookAt(target: Vector3) {
        val d = (target - pos).unit
        pitch = asin(d.y.coerceIn(-1f, 1f))
        yaw = atan2(-d.x, -d.z)
    }

    fun setFromCFrame(cf: CFrame) {
        pos = cf.position
        lookAt(cf.position + cf.lookVector)
    }

    fun rotate(dYaw: Float, dPitch: Float) {
        yaw += dYaw
        // 1.55 stays just under a right angle, keeping forward off the Y axis so the cross product
        // in up stays nonzero.
        pitch = (pitch + dPitch).coerceIn(-1.55f, 1.55f)
    }

    fun focusOn(center: Vector3, radius: Float) {
        val dist = (radius * 2.2f).coerceAtLeast(6f)
        pos = center - forward * dist
    }
}
