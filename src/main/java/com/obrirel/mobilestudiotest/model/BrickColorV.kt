/*
 * Keeps only a palette number, and name and color are looked up from BrickColors on every access.
 */
package com.obrirel.mobilestudiotest.model

/** A BrickColor value: a palette number with its name and color. */
data class BrickColorV(val number: Int) {
    val name: String get() = BrickColors.name(number)
    val color: Color3 get() = BrickColors.color(number)
    override fun toString(): String = name
}
