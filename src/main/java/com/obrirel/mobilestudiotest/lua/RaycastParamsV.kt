/*
 * Mutable raycast options with defaults: filter type 0, an empty filter list, the Default group,
 * and both flags off.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Instance

/** RaycastParams — a mutable object holding the raycast options. */
class RaycastParamsV {
    var filterType: Int = 0
    var filter: List<Instance> = emptyList()
    var collisionGroup = "Default"
    var ignoreWater = false
    var respectCanCollide = false
}
