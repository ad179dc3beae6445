package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.model.Vector3

/** A draggable handle: an arrow Base→Tip along a world axis. */
class Handle(
    val index: Int,        // handle index
    val axis: Vector3,     // unit, ± the part's face normal
    val base: Vector3,     // the part's face-plane point (arrow start)
    val tip: Vector3,      // where the head draws
    val radius: Float,     // pick/draw radius
)
