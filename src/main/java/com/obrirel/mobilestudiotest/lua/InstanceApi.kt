/*
 * Holds file-private degree and radian conversion factors as float constants.
 */
package com.obrirel.mobilestudiotest.lua

private const val DEG = 57.29578f       // radians → degrees
private const val RAD = 0.017453292f    // degrees → radians
