/*
 * Holds one keypoint: its time, value and envelope.
 */
package com.obrirel.mobilestudiotest.model

data class NumberKey(val time: Float, val value: Float, val envelope: Float)
