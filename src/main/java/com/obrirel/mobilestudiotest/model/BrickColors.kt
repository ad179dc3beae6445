/*
 * Maps palette numbers to names and packed RGB colors in one insertion-ordered table, and answers
 * lookups by number, by name and by nearest color. Number lookups fall back to the 194 entry's
 * name and color instead of failing. Name search ignores case and returns null when nothing
 * matches.
 */
package com.obrirel.mobilestudiotest.model

object BrickColors {
    // number -> (name, RGB int)
    private val table: LinkedHashMap<Int, Pair<String, Int>> = linkedMapOf(
        1 to ("White" to 0xF2F3F3), 5 to ("Brick yellow" to 0xD7C59A), 9 to ("Light reddish violet" to 0xE8BAC8),
        11 to ("Pastel Blue" to 0x80BBDB), 18 to ("Nougat" to 0xCC8E69), 21 to ("Bright red" to 0xC4281C),
        23 to ("Bright blue" to 0x0D69AC), 24 to ("Bright yellow" to 0xF5CD30), 26 to ("Black" to 0x1B2A35),
        28 to ("Dark green" to 0x287F47), 37 to ("Bright green" to 0x4B974B), 45 to ("Light blue" to 0xB4D2E4),
        101 to ("Medium red" to 0xDA867A), 102 to ("Medium blue" to 0x6E99CA), 106 to ("Bright orange" to 0xDA8541),
        119 to ("Br. yellowish green" to 0xA4BD47), 125 to ("Light orange" to 0xEAB892), 141 to ("Earth green" to 0x27462D),
        192 to ("Reddish brown" to 0x694028), 194 to ("Medium stone grey" to 0xA3A2A5), 199 to ("Dark stone grey" to 0x635F62),
        208 to ("Light stone grey" to 0xE5E4DF), 217 to ("Brown" to 0x7C5C46), 226 to ("Cool yellow" to 0xFDEA8D),
        1001 to ("Institutional white" to 0xF8F8F8), 1002 to ("Mid gray" to 0xCDCDCD), 1003 to ("Really black" to 0x111111),
        1004 to ("Really red" to 0xFF0000), 1005 to ("Deep orange" to 0xFFB000), 1006 to ("Alder" to 0xB480FF),
        1007 to ("Dusty Rose" to 0xA34B4B), 1009 to ("New Yeller" to 0xFFFF00), 1010 to ("Really blue" to 0x0000FF),
        1011 to ("Navy blue" to 0x002060), 1012 to ("Deep blue" to 0x2154B9), 1013 to ("Cyan" to 0x04AFEC),
        1015 to ("Magenta" to 0xAA00AA), 1016 to ("Pink" to 0xFF66CC), 1019 to ("Toothpaste" to 0x00FFFF),
        1020 to ("Lime green" to 0x00FF00), 1022 to ("Grime" to 0x7F8E64), 1023 to ("Lavender" to 0x8C5B9F),
        1031 to ("Royal purple" to 0x6225D1), 1032 to ("Hot pink" to 0xFF00BF),
    )

    /**
     * Keys come back in declaration order because the table is a linked map.
     */
    val all: List<Int> get() = table.keys.toList()
    /**
     * Any number missing from the table, such as 0 or 2, gets the 194 entry's name.
     */
    fun name(n: Int): String = table[n]?.first ?: "Medium stone grey"
    fun color(n: Int): Color3 = Color3.fromArgb(table[n]?.second ?: 0xA3A2A5)
    /**
     * The first entry that matches ignoring case wins, so "bright RED" gives 21.
     */
    fun byName(name: String): Int? = table.entries.firstOrNull { it.value.first.equals(name, true) }?.key

    /** Closest palette number for an arbitrary color (nearest squared distance). */
    fun closest(c: Color3): Int {
        // Starts at 194, so if no distance compares below the current best (for example, NaN
        // components), 194 is returned.
        var best = 194; var bd = Float.MAX_VALUE
        for ((n, nc) in table) {
            val o = Color3.fromArgb(nc.second)
            // Squared RGB distance without a square root keeps the same ordering, and the strict
            // test keeps the earlier entry on ties.
            val d = (o.r - c.r) * (o.r - c.r) + (o.g - c.g) * (o.g - c.g) + (o.b - c.b) * (o.b - c.b)
            if (d < bd) { bd = d; best = n }
        }
        return best
    }
}
