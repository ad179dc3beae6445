/*
 * Bundles two integer values, color and normal, with a float scale.
 */
package com.obrirel.mobilestudiotest.render

data class TexBind(val color: Int, val normal: Int, val scale: Float)
