package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.core.Tool
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector3

/** Computed handle geometry (origin + arrows), for the overlay draw and picking. */
class HandleSet(
    val tool: Tool,
    val center: Vector3,
    val handles: List<Handle>,
    val local: CFrame?,   // orientation handles draw along, or null
)
