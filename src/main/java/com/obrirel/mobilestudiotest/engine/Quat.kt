/*
 * Rotation blending for the animation code: AnimClip and AnimPlayer blend two joint CFrames with
 * Quat.lerp, which is CFrame.lerp (slerp of the rotation, linear blend of the position).
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame

object Quat {
    /** [a] at t = 0, [b] at t = 1; see CFrame.lerp. */
    fun lerp(a: CFrame, b: CFrame, t: Float): CFrame = a.lerp(b, t)
}
