/*
 * Defines an editor theme as a set of ARGB colour ints for the interface and the syntax
 * highlighter, plus a light/dark flag, and converts it to and from JSON. The slot-name strings in
 * colors() are the shared vocabulary: toJson uses them as JSON keys, withColor maps them back to
 * fields, and fromJson loops over them. A slot must therefore be spelled identically in colors()
 * and withColor, or it will be written but never read back. Every change returns a copied Theme,
 * so built-in instances are never altered.
 */
package com.obrirel.mobilestudiotest.core

import org.json.JSONObject

/**
 * Theme.
 *
 * Holds the interface colours together with the syntax-highlighting
 * palette used by the script editor. Themes serialize to JSON.
 */
data class Theme(
    val name: String,
    val light: Boolean,
    // UI chrome
    val bg: Int,
    val panel: Int,
    val header: Int,
    val topbar: Int,
    val ribbon: Int,
    val border: Int,
    val text: Int,
    val dim: Int,
    val accent: Int,
    val select: Int,
    val hover: Int,
    val input: Int,
    val rowAlt: Int,
    // Editor / syntax
    val editorBg: Int,
    val editorGutter: Int,
    val editorText: Int,
    val synKeyword: Int,
    val synString: Int,
    val synNumber: Int,
    val synComment: Int,
    val synBuiltin: Int
) {
    /**
     * The JSON keys are the display slot names, so output from this method is the exact input that
     * fromJson expects.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("light", light)
        // The mask stores each colour as an unsigned 32-bit number. For example, opaque 0xFF2E2E2E
        // is the negative Int -13750738 and is written as 4281216558. fromJson's toInt() turns it
        // back into the same Int.
        for ((slot, value) in colors()) put(slot, value.toLong() and 0xFFFFFFFFL)
    }

    /** Ordered (slot-name, color) pairs, also used for (de)serialization. */
    fun colors(): List<Pair<String, Int>> = listOf(
        "Background" to bg, "Panel" to panel, "Header" to header, "Top bar" to topbar,
        "Ribbon" to ribbon, "Border" to border, "Text" to text, "Dim text" to dim,
        "Accent" to accent, "Selection" to select, "Hover" to hover, "Input" to input,
        "Alternate row" to rowAlt,
        "Editor background" to editorBg, "Editor gutter" to editorGutter, "Editor text" to editorText,
        "Keyword" to synKeyword, "String" to synString, "Number" to synNumber,
        "Comment" to synComment, "Built-in" to synBuiltin
    )

    /**
     * Slot names are matched exactly, including spaces and case. An unknown name returns this
     * unchanged instead of failing, which fromJson relies on when it walks colors().
     */
    fun withColor(slot: String, c: Int): Theme = when (slot) {
        "Background" -> copy(bg = c)
        "Panel" -> copy(panel = c)
        "Header" -> copy(header = c)
        "Top bar" -> copy(topbar = c)
        "Ribbon" -> copy(ribbon = c)
        "Border" -> copy(border = c)
        "Text" -> copy(text = c)
        "Dim text" -> copy(dim = c)
        "Accent" -> copy(accent = c)
        "Selection" -> copy(select = c)
        "Hover" -> copy(hover = c)
        "Input" -> copy(input = c)
        "Alternate row" -> copy(rowAlt = c)
        "Editor background" -> copy(editorBg = c)
        "Editor gutter" -> copy(editorGutter = c)
        "Editor text" -> copy(editorText = c)
        "Keyword" -> copy(synKeyword = c)
        "String" -> copy(synString = c)
        "Number" -> copy(synNumber = c)
        "Comment" -> copy(synComment = c)
        "Built-in" -> copy(synBuiltin = c)
        else -> this
    }

    /**
     * The order of these declarations matters: MIDNIGHT and HIGH_CONTRAST copy DARK, so DARK must
     * already be initialised.
     */
    companion object {
        /** The built-in Dark theme. */
        val DARK = Theme(
            "Dark", false,
            bg = 0xFF2E2E2E.toInt(), panel = 0xFF2E2E2E.toInt(), header = 0xFF353535.toInt(),
            topbar = 0xFF252525.toInt(), ribbon = 0xFF353535.toInt(), border = 0xFF1A1A1A.toInt(),
            text = 0xFFCCCCCC.toInt(), dim = 0xFF8E8E8E.toInt(), accent = 0xFF00A2FF.toInt(),
            select = 0xFF00A2FF.toInt(), hover = 0xFF424242.toInt(), input = 0xFF252525.toInt(),
            rowAlt = 0xFF333333.toInt(),
            editorBg = 0xFF1E1E1E.toInt(), editorGutter = 0xFF252526.toInt(), editorText = 0xFFE0E0E0.toInt(),
            synKeyword = 0xFFF86D7C.toInt(), synString = 0xFFADF195.toInt(),
            synNumber = 0xFFFFC600.toInt(), synComment = 0xFF7A7A7A.toInt(), synBuiltin = 0xFF84D6F7.toInt()
        )

        val LIGHT = Theme(
            "Light", true,
            bg = 0xFFF2F2F2.toInt(), panel = 0xFFFFFFFF.toInt(), header = 0xFFEDEDED.toInt(),
            topbar = 0xFFE3E3E3.toInt(), ribbon = 0xFFF7F7F7.toInt(), border = 0xFFCFCFCF.toInt(),
            text = 0xFF1B1B1B.toInt(), dim = 0xFF6B6B6B.toInt(), accent = 0xFF00A2FF.toInt(),
            select = 0xFFBBD9F7.toInt(), hover = 0xFFE2E2E2.toInt(), input = 0xFFFFFFFF.toInt(),
            rowAlt = 0xFFF7F7F7.toInt(),
            editorBg = 0xFFFFFFFF.toInt(), editorGutter = 0xFFF3F3F3.toInt(), editorText = 0xFF1B1B1B.toInt(),
            synKeyword = 0xFF0000FF.toInt(), synString = 0xFFAD5D00.toInt(),
            synNumber = 0xFF0A8A6A.toInt(), synComment = 0xFF008000.toInt(), synBuiltin = 0xFF1A6FB5.toInt()
        )

        /**
         * Only the interface and editor background colours are overridden. light stays false, and
         * editorText plus all syntax colours are inherited from DARK.
         */
        val MIDNIGHT = DARK.copy(
            name = "Midnight",
            bg = 0xFF1B1F2A.toInt(), panel = 0xFF1E2230.toInt(), header = 0xFF262B3B.toInt(),
            topbar = 0xFF151925.toInt(), ribbon = 0xFF262B3B.toInt(), border = 0xFF0E111A.toInt(),
            text = 0xFFD5DAE8.toInt(), dim = 0xFF8790A8.toInt(), accent = 0xFF5B7CFA.toInt(),
            select = 0xFF3B4F9C.toInt(), hover = 0xFF30364A.toInt(), input = 0xFF161A25.toInt(),
            rowAlt = 0xFF222736.toInt(),
            editorBg = 0xFF161A25.toInt(), editorGutter = 0xFF1B1F2B.toInt()
        )

        /**
         * Uses DARK's keyword, string, number, comment and built-in colours unchanged.
         */
        val HIGH_CONTRAST = DARK.copy(
            name = "High Contrast",
            bg = 0xFF000000.toInt(), panel = 0xFF000000.toInt(), header = 0xFF1A1A1A.toInt(),
            topbar = 0xFF000000.toInt(), ribbon = 0xFF111111.toInt(), border = 0xFF6A6A6A.toInt(),
            text = 0xFFFFFFFF.toInt(), dim = 0xFFC8C8C8.toInt(), accent = 0xFF1E90FF.toInt(),
            select = 0xFF0050C8.toInt(), hover = 0xFF333333.toInt(), input = 0xFF000000.toInt(),
            rowAlt = 0xFF0D0D0D.toInt(),
            editorBg = 0xFF000000.toInt(), editorGutter = 0xFF0D0D0D.toInt(), editorText = 0xFFFFFFFF.toInt()
        )

        /**
         * Lists the presets in a fixed order: Dark, Light, Midnight, High Contrast.
         */
        val builtIn: List<Theme> = listOf(DARK, LIGHT, MIDNIGHT, HIGH_CONTRAST)

        fun fromJson(o: JSONObject): Theme {
            // Picks a base preset from the light flag, so any slot missing from the JSON keeps
            // that preset's colour. When "light" is absent, optBoolean yields false and DARK is
            // used.
            var t = if (o.optBoolean("light")) LIGHT else DARK
            // An absent name becomes "Custom". The light flag is copied explicitly, even though
            // the base preset was already chosen from it.
            t = t.copy(name = o.optString("name", "Custom"), light = o.optBoolean("light"))
            for ((slot, _) in t.colors()) {
                // Truncating with toInt() keeps the low 32 bits, so both unsigned and signed
                // stored numbers give the same ARGB Int.
                if (o.has(slot)) t = t.withColor(slot, o.getLong(slot).toInt())
            }
            return t
        }
    }
}
