/*
 * Holds physical material settings. Bit 0 of flags marks them as custom, and toString shows
 * "Default" unless that bit is set; otherwise it shows density, friction and elasticity.
 */
package com.obrirel.mobilestudiotest.model

data class PhysicalProps(
    val flags: Int,
    val density: Float = 0.7f,
    val friction: Float = 0.3f,
    val elasticity: Float = 0.5f,
    val frictionWeight: Float = 1f,
    val elasticityWeight: Float = 1f,
    val acoustic: Float = 1f,
) {
    val custom: Boolean get() = flags and 1 != 0
    override fun toString(): String =
        if (!custom) "Default"
        else "${fmtNum(density)}, ${fmtNum(friction)}, ${fmtNum(elasticity)}"
}
