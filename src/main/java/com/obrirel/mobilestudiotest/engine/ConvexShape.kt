/*
 * Holds a convex solid's corners, face normals and edge directions in part-local space for
 * separating-axis tests. project returns the vertex extent along an axis.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.Vector3

/** Convex shape for SAT in part-local space. */
open class ConvexShape(
    val verts: List<Vector3>,         // local-space corners
    val normals: List<Vector3>,       // local-space face normals
    val edges: List<Vector3>          // local-space edge directions
) {
    val center: Vector3 = verts.fold(Vector3.ZERO) { a, v -> a + v } / verts.size.toFloat()

    /** Projection range (min, max) of the vertices onto an axis. */
    open fun project(axis: Vector3): Pair<Float, Float> {
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        // Vertices with x 1 and 3 give (1, 3) on axis (1,0,0). A longer axis scales the range by
        // its length.
        for (v in verts) { val d = v.dot(axis); if (d < mn) mn = d; if (d > mx) mx = d }
        return mn to mx
    }
}
