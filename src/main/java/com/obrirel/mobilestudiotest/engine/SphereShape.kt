/*
 * An exact ball for the separating-axis tests: projections are the centre's projection plus or minus
 * the radius. Its vertices are surface points on each axis, both ways, so code that measures
 * penetration by the deepest vertex (CollisionMeshes.push) still sees the ball's extent.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.Vector3

/** Ball of [radius] around [center]; [axes] (unit, world space) serve as its SAT normals and edges. */
class SphereShape(center: Vector3, val radius: Float, axes: List<Vector3>) :
    ConvexShape(axes.flatMap { listOf(center + it * radius, center - it * radius) }, axes, axes) {

    /** The vertices pair up around the centre, so their mean (center) is the ball's centre. */
    override fun project(axis: Vector3): Pair<Float, Float> {
        val c = center.dot(axis); val r = radius * axis.magnitude
        return c - r to c + r
    }
}
