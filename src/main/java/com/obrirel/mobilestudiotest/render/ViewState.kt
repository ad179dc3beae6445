/*
 * Holds one camera's matrices, which update rebuilds from eye, target, fov and viewport size.
 * project uses them to map world points to screen pixels, and screenRay maps pixels back to world
 * rays. update must run before project or screenRay, since both read vp, invVp, width, height and
 * camPos that it sets.
 */
package com.obrirel.mobilestudiotest.render

import android.opengl.Matrix

import com.obrirel.mobilestudiotest.model.Vector3

/**
 * The current camera in every form the renderer needs: view/projection
 * matrices, the inverse for ray casting, screen projection, and a ray for
 * picking.
 */
class ViewState {
    /**
     * 4x4 column-major arrays in the layout android.opengl.Matrix uses; vp is proj times view.
     */
    val view = FloatArray(16)
    val proj = FloatArray(16)
    val vp = FloatArray(16)
    val invVp = FloatArray(16)

    /**
     * Clamped to at least 1 in update, so the aspect ratio and the pixel divisions never divide by
     * zero.
     */
    var width = 1; var height = 1
    var camPos = Vector3.ZERO
    var near = 0.3f

    fun update(eye: Vector3, target: Vector3, fov: Float, w: Int, h: Int, near: Float = 0.3f) {
        width = maxOf(w, 1); height = maxOf(h, 1); camPos = eye; this.near = near
        val forward = (target - eye).unit
        // Looking almost straight up or down: Y can't serve as the up
        // vector there, so use Z instead.
        val up = if (kotlin.math.abs(forward.y) > 0.999f) Vector3.Z else Vector3.Y
        Matrix.setLookAtM(view, 0, eye.x, eye.y, eye.z, target.x, target.y, target.z,
            up.x, up.y, up.z)
        // The far plane is fixed at 10000 units, and the aspect is width over height.
        Matrix.perspectiveM(proj, 0, fov, width.toFloat()/height, near, 10000f)
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)
        // invVp lets unproject turn NDC points back into world points.
        Matrix.invertM(invVp, 0, vp, 0)
    }

    /** world → screen px (top-left origin). Returns NDC depth too.
     *  Null when behind the camera. */
    fun project(p: Vector3): FloatArray? {
        val v = floatArrayOf(p.x, p.y, p.z, 1f)
        val o = FloatArray(4)
        Matrix.multiplyMV(o, 0, vp, 0, v, 0)
        // A w at or below 0.01 means the point is behind the camera or on its plane.
        if (o[3] <= 0.01f) return null
        val ndcX = o[0]/o[3]; val ndcY = o[1]/o[3]
        // For example, NDC (0,0) on an 800x600 view maps to (400,300); Y flips because screen Y
        // grows downward.
        return floatArrayOf((ndcX*0.5f+0.5f)*width, (1f-(ndcY*0.5f+0.5f))*height, o[2]/o[3])
    }

    /** screen px → world ray starting at the camera. */
    fun screenRay(x: Float, y: Float): Pair<Vector3, Vector3> {
        // This reverses project's mapping: x=0 gives -1, and x=width gives 1.
        val nx = (x/width)*2f - 1f
        val ny = 1f - (y/height)*2f
        // Points unprojected at the near and far clip planes give the ray direction from their
        // difference.
        val nearP = unproject(nx, ny, -1f); val farP = unproject(nx, ny, 1f)
        // The ray starts at the camera position, not at the near-plane point.
        return camPos to (farP - nearP).unit
    }

    private fun unproject(nx: Float, ny: Float, z: Float): Vector3 {
        val o = FloatArray(4)
        Matrix.multiplyMV(o, 0, invVp, 0, floatArrayOf(nx, ny, z, 1f), 0)
        return Vector3(o[0]/o[3], o[1]/o[3], o[2]/o[3])
    }

    /**
     * Euclidean distance, taken as the square root of the offset's dot product with itself.
     */
    fun distTo(p: Vector3): Float = (p - camPos).dot(p - camPos).let { kotlin.math.sqrt(it) }
}
