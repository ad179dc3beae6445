/*
 * Accumulates triangles as interleaved floats, with position then normal, 6 floats per vertex, in
 * `data`. `tri` computes a flat normal and flips it and the winding when it faces toward `center`.
 * `quad` splits into two such triangles, and `smoothTri` keeps caller normals, fixing only the
 * order. `upload` hands the floats to `Meshes` with stride 6.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.Vector3

/** Collects triangles with per-face normals, flipping winding so normals point
 *  AWAY from [center] (part centre), so procedural shapes come out outward-faced. */
class MeshBuilder(private val center: Vector3 = Vector3.ZERO) {
    val data = ArrayList<Float>()

    private fun put(p: Vector3, n: Vector3) {
        data.add(p.x); data.add(p.y); data.add(p.z)
        data.add(n.x); data.add(n.y); data.add(n.z)
    }

    fun tri(a: Vector3, b: Vector3, c: Vector3) {
        // Right-hand cross product of the two edges from `a`.
        val n = (b - a).cross(c - a).unit
        val centroid = (a + b + c) / 3f
        // With the centre at the origin and a triangle on z=1 whose computed normal is (0,0,-1),
        // the dot product with centroid z=1 is negative. So it is stored as +z with b and c
        // swapped.
        if (n.dot(centroid - center) < 0f)
            // flip normal + winding
            { put(a, -n); put(c, -n); put(b, -n) }
        else
            { put(a, n); put(b, n); put(c, n) }
    }

    /**
     * Splits along the a–c diagonal, so the four corners must be given in order around the edge.
     */
    fun quad(a: Vector3, b: Vector3, c: Vector3, d: Vector3) { tri(a, b, c); tri(a, c, d) }

    // like tri, but with caller-supplied vertex normals; only the winding is flipped
    fun smoothTri(a: Vector3, na: Vector3, b: Vector3, nb: Vector3, c: Vector3, nc: Vector3) {
        val n = (b - a).cross(c - a)
        val centroid = (a + b + c) / 3f
        put(a, na)
        if (n.dot(centroid - center) < 0f) { put(c, nc); put(b, nb) }
        else { put(b, nb); put(c, nc) }
    }

    fun upload(): Mesh {
        val arr = data.toFloatArray()
        return Meshes.upload(arr, 6, 4, arr)
    }
}
