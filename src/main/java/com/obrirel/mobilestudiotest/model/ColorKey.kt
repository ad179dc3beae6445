package com.obrirel.mobilestudiotest.model

/** Ključna tačka boje: vreme, boja i envelope. */
data class ColorKey(val time: Float, val color: Color3, val envelope: Float)
