/*
 * Holds one tween's target instance, parameters and goal values, plus mutable start values,
 * elapsed time, repeat count, reverse flag and state.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Instance

class Tween(
    val inst: Instance,
    val info: TweenInfoV,
    val goals: Map<String, Any?>,
) {
    var start: Map<String, Any?> = emptyMap()
    var elapsed = 0f
    var repeatsDone = 0
    var reversing = false
    var state = 0
}
