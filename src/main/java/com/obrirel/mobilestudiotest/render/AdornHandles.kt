/*
 * Builds the world-space tips that the Handles and ArcHandles adorns draw and pick, from the
 * adornee part's frame and size. tips yields nothing unless the adorn is visible and its adornee
 * is a BasePart. Otherwise a Faces or Axes bit mask chooses entries of the shared normals list,
 * and the camera distance in ViewState scales every length and radius.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.Axes
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Faces
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * Drag tip widgets for the `Handles` (one arrow per face) and `ArcHandles`
 * (one tip per axis) adorns, placed around the adornee part and sized from
 * the camera distance so they stay roughly constant on screen.
 */
object AdornHandles {
    // Cube face normals in face-bit order:
    // Right=+X, Top=+Y, Back=+Z, Left=-X, Bottom=-Y, Front=-Z.
    private val normals = listOf(
        Vector3.X, Vector3.Y, Vector3.Z,
        -Vector3.X, -Vector3.Y, -Vector3.Z,
    )

    /**
     * Index i names normals[i] and bit i of a Faces mask.
     */
    val NORMAL_NAMES = listOf("Right", "Top", "Back", "Left", "Bottom", "Front")

    /** A draggable tip. [axis] is the world direction of the handle, [base]
     *  where its line starts, [tip] where the tip draws, [radius] its
     *  draw/pick radius, [color] the tip color. [id] is the face index
     *  (Handles) or the axis 0=X 1=Y 2=Z (ArcHandles). */
    class Tip(val id: Int, val axis: Vector3, val base: Vector3, val tip: Vector3,
              val radius: Float, val color: Color3)

    val AXIS_NAMES = listOf("X", "Y", "Z")

    fun isHandles(a: Instance) =
        a.className == "Handles" || a.className == "ArcHandles"

    private fun adornee(a: Instance): Instance? =
        (a.get("Adornee") as? Instance)?.takeIf { it.isA("BasePart") }

    /**
     * Computed draw+pick targets for one adorn, in world space.
     * Empty when disabled (Visible off, no part adornee).
     */
    fun tips(a: Instance, view: ViewState): List<Tip> {
        // Only an explicit false hides the adorn; a missing Visible value still shows it.
        if (a.get("Visible") == false) return emptyList()
        val part = adornee(a) ?: return emptyList()
        val cf = PartData.cframe(part)
        val s = PartData.size(part)
        // sizes scale with the camera distance to the adornee
        val dist = view.distTo(cf.position).coerceAtLeast(1f)
        // At 50 studs from the camera this gives arrowLen 3 and r 0.9.
        val arrowLen = dist * 0.06f          // standoff span along the face normal
        val r = dist * 0.018f                // ~pixel-constant pick/draw radius
        val out = ArrayList<Tip>()
        if (a.className == "Handles") {
            // a set Color3 colors every face; otherwise each face gets its axis hue
            val face = a.get("Faces") as? Faces
            // 63 has all six low bits set, so bit i enables normals[i]; for example, mask 5 (bits
            // 0 and 2) yields only the Right and Back arrows.
            val mask = face?.mask ?: 63  // unset → all six faces
            val hcol = a.get("Color3") as? Color3
            for (i in 0 until 6) {
                if (mask and (1 shl i) == 0) continue
                val n = normals[i]
                val faceDir = cf.vectorToWorld(n)
                // distance to the face PLANE along the normal (box half-extents)
                val half = abs(n.x) * s.x / 2f + abs(n.y) * s.y / 2f + abs(n.z) * s.z / 2f
                // each face arrow starts at its face center and points out along its normal
                val dir = faceDir
                // For normal -Y on a 4x2x6 part, half is 1, so the base sits 1 stud out along the
                // part's down vector.
                val mid = cf.position + faceDir * half
                out += Tip(i, dir, mid, mid + dir * arrowLen, r,
                    hcol ?: when (i % 3) {
                        0 -> Color3(0.95f, 0.25f, 0.25f)
                        1 -> Color3(0.30f, 0.90f, 0.30f)
                        else -> Color3(0.25f, 0.50f, 1f)
                    })
            }
        } else {
            // 7 sets all three axis bits, so an unset Axes shows X, Y and Z.
            val m = (a.get("Axes") as? Axes)?.mask ?: 7
            // keep the tips clear of the part: past its largest half-extent plus the gap
            val rad = max(s.x, max(s.y, s.z)) / 2f + arrowLen
            for (i in 0 until 3) {
                if (m and (1 shl i) == 0) continue
                val ax = normals[i]
                val worldAx = cf.vectorToWorld(ax)
                // each axis tip sits along the next axis, so the tips of different axes don't overlap
                val push = cf.vectorToWorld(normals[(i + 1) % 3])
                // The X tip lands along the part's Y axis, Y's along Z and Z's along X, each rad
                // studs from the center.
                val center = cf.position + push * rad
                // The base is the part center, and the radius is 10% larger than a face arrow's.
                out += Tip(i, worldAx, cf.position, center, r * 1.1f,
                    when (i) {
                        0 -> Color3(0.95f, 0.25f, 0.25f)   // x red
                        1 -> Color3(0.30f, 0.90f, 0.30f)   // y green
                        else -> Color3(0.25f, 0.50f, 1f)   // z blue
                    })
            }
        }
        return out
    }
}
