/*
 * Builds the six arrows the active tool shows around the selection, or null while playing, with
 * the Select tool, or with nothing selected. The frame's columns give each arrow's direction, the
 * half extents push its base out to the face, and the camera distance in studio.view sets its
 * length and radius.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.core.Tool
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.ranges.coerceAtLeast

/**
 * Tool handle geometry — spawn order +X +Y +Z -X -Y -Z, indices 0..5.
 * A single selected part uses its own local frame for every tool except Move;
 * Move and multi-part selections use the world bounds frame at the group center.
 */
object Handles {
    fun compute(studio: Studio): HandleSet? {
        if (studio.isPlaying) return null
        if (studio.tool == Tool.SELECT) return null
        val parts = studio.selectedParts()
        if (parts.isEmpty()) return null
        val useLocal = studio.tool != Tool.MOVE && parts.size == 1
        val local: CFrame
        val center: Vector3
        val half: Vector3
        if (useLocal) {
            // Keeps the part's rotation and position, so column(ax) below is the part's own axis
            // in world space.
            local = PartData.cframe(parts[0]).rotationOnly().withPosition(PartData.cframe(parts[0]).position)
            center = PartData.cframe(parts[0]).position
            half = PartData.size(parts[0]) / 2f
        } else {
            val b = Geometry.boundsOf(parts) ?: return null
            // A bounds box has no rotation, so the arrows follow world axes; a null bounds drops
            // the handles.
            local = CFrame.at((b.first + b.second) / 2f)
            center = local.position
            half = (b.second - b.first) / 2f
        }
        // arrow length and radius scale with the camera distance
        val dist = studio.view.distTo(center).coerceAtLeast(1f)
        val headLen = 0.07f * dist
        val handleR = dist * 0.02f
        val hs = ArrayList<Handle>()
        for (i in 0 until 6) {
            val ax = i % 3
            val sign = if (i < 3) 1f else -1f
            // Index 4, for example, gives ax 1 and sign -1, the frame's -Y axis.
            val axis = local.column(ax) * sign
            val base = center + axis * half[ax]   // arrows start at the face
            hs += Handle(i, axis, base, base + axis * headLen, handleR)
        }
        // local goes out only in the single-part case, which tells the overlay to draw along the
        // part's orientation.
        return HandleSet(studio.tool, center, hs, if (useLocal) local else null)
    }

    /** Per-index axis color: X red, Y green, Z blue. */
    fun color(i: Int): FloatArray = when (i % 3) {
        0 -> floatArrayOf(0.95f, 0.25f, 0.25f, 1f)  // x
        1 -> floatArrayOf(0.30f, 0.90f, 0.30f, 1f)  // y
        else -> floatArrayOf(0.25f, 0.50f, 1f, 1f)   // z
    }
}
