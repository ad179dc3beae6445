/*
 * Holds decoded vertex floats and per-axis bounds; `triangles` assumes 24 floats per triangle.
 */
package com.obrirel.mobilestudiotest.render

/** Decoded (fetched) mesh geometry: vertex data plus its bounding box. */
class MeshData(val verts: FloatArray, val min: FloatArray, val max: FloatArray) {
    val triangles get() = verts.size / 24
    fun size(i: Int) = max[i] - min[i]
    fun center(i: Int) = (max[i] + min[i]) / 2f
}
