package com.obrirel.mobilestudiotest.lua

/**
 * TweenInfo — captured tween parameters: duration, easing style and direction,
 * repeat count, reversal and start delay.
 */
data class TweenInfoV(
    val time: Float,
    val style: Int,
    val direction: Int,
    val repeatCount: Int,
    val reverses: Boolean,
    val delay: Float,
)
