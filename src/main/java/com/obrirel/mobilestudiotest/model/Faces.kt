/*
 * Turns a six-bit face mask into a list of face names.
 */
package com.obrirel.mobilestudiotest.model

/** Roblox Faces flags: bit 0 Right, 1 Top, 2 Back, 3 Left, 4 Bottom, 5 Front. */
data class Faces(val mask: Int) {
    override fun toString(): String {
        val names = listOf("Right", "Top", "Back", "Left", "Bottom", "Front")
        // For example mask 5 sets bits 0 and 2, giving "Right, Back".
        return names.filterIndexed { i, _ -> mask and (1 shl i) != 0 }.joinToString(", ")
    }
}
