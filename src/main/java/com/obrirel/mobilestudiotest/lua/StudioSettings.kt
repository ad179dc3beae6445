/*
 * Builds the Lua table served as Studio settings: a dark theme whose GetColor maps a style name
 * and modifier to a Color3, stub flag getters, and a root whose unknown keys yield empty tables.
 * GetColor reads both arguments through enumName and passes them to color, which looks up the
 * palette or falls back by name, then applies the modifier through shade. create needs the runtime
 * only to make the theme-changed and property-changed signals.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.Color3
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/**
 * Studio settings table with a dark theme color palette.
 */
object StudioSettings {

    private fun rgb(r: Int, g: Int, b: Int): Color3 =
        Color3.fromRGB(r, g, b)

    /**
     * Scales every channel by k and clamps it to 0..1, so a channel of 0.9 with k 1.25 gives
     * 1.125, stored as 1.
     */
    private fun shade(c: Color3, k: Float) =
        Color3((c.r * k).coerceIn(0f, 1f), (c.g * k).coerceIn(0f, 1f), (c.b * k).coerceIn(0f, 1f))

    /**
     * Fixed style colors; any name missing here takes the fallback chosen in color.
     */
    private val palette: Map<String, Color3> = mapOf(
        "MainBackground" to rgb(0x2E, 0x2E, 0x2E),
        "Titlebar" to rgb(0x35, 0x35, 0x35),
        "TitlebarText" to rgb(0xAA, 0xAA, 0xAA),
        "Dropdown" to rgb(0x2E, 0x2E, 0x2E),
        "Tooltip" to rgb(0x42, 0x42, 0x42),
        "Notification" to rgb(0x42, 0x42, 0x42),
        "ScrollBar" to rgb(0x38, 0x38, 0x38),
        "ScrollBarBackground" to rgb(0x29, 0x29, 0x29),
        "TabBar" to rgb(0x2E, 0x2E, 0x2E),
        "Tab" to rgb(0x35, 0x35, 0x35),
        "FilterButtonDefault" to rgb(0x2E, 0x2E, 0x2E),
        "FilterButtonHover" to rgb(0x42, 0x42, 0x42),
        "FilterButtonChecked" to rgb(0x1E, 0x1E, 0x1E),
        "FilterButtonAccent" to rgb(0x35, 0xB5, 0xFF),
        "FilterButtonBorder" to rgb(0x1A, 0x1A, 0x1A),
        "RibbonTab" to rgb(0x35, 0x35, 0x35),
        "RibbonTabTopBar" to rgb(0x35, 0xB5, 0xFF),
        "RibbonButton" to rgb(0x25, 0x25, 0x25),
        "Button" to rgb(0x3C, 0x3C, 0x3C),
        "ButtonBorder" to rgb(0x22, 0x22, 0x22),
        "ButtonText" to rgb(0xCC, 0xCC, 0xCC),
        "MainButton" to rgb(0x00, 0xA2, 0xFF),
        "DialogButton" to rgb(0x3C, 0x3C, 0x3C),
        "DialogButtonText" to rgb(0xCC, 0xCC, 0xCC),
        "DialogButtonBorder" to rgb(0x22, 0x22, 0x22),
        "DialogMainButton" to rgb(0x00, 0xA2, 0xFF),
        "DialogMainButtonText" to rgb(0xFF, 0xFF, 0xFF),
        "InputFieldBackground" to rgb(0x25, 0x25, 0x25),
        "InputFieldBorder" to rgb(0x1A, 0x1A, 0x1A),
        "CheckedFieldBackground" to rgb(0x25, 0x25, 0x25),
        "CheckedFieldBorder" to rgb(0x22, 0x22, 0x22),
        "CheckedFieldIndicator" to rgb(0x35, 0xB5, 0xFF),
        "HeaderSection" to rgb(0x35, 0x35, 0x35),
        "Midlight" to rgb(0x22, 0x22, 0x22),
        "Mid" to rgb(0x22, 0x22, 0x22),
        "Dark" to rgb(0x22, 0x22, 0x22),
        "Light" to rgb(0x42, 0x42, 0x42),
        "Shadow" to rgb(0x1A, 0x1A, 0x1A),
        "Item" to rgb(0x2E, 0x2E, 0x2E),
        "TableItem" to rgb(0x2E, 0x2E, 0x2E),
        "Separator" to rgb(0x22, 0x22, 0x22),
        "Border" to rgb(0x1A, 0x1A, 0x1A),
        "MainText" to rgb(0xCC, 0xCC, 0xCC),
        "SubText" to rgb(0xAA, 0xAA, 0xAA),
        "DimmedText" to rgb(0x66, 0x66, 0x66),
        "BrightText" to rgb(0xE5, 0xE5, 0xE5),
        "InfoText" to rgb(0xAA, 0xAA, 0xAA),
        "LinkText" to rgb(0x35, 0xB5, 0xFF),
        "WarningText" to rgb(0xFF, 0x8E, 0x3C),
        "ErrorText" to rgb(0xFF, 0x44, 0x44),
        "SensitiveText" to rgb(0xB1, 0x8A, 0xFF),
        "ScriptBackground" to rgb(0x25, 0x25, 0x25),
        "ScriptText" to rgb(0xCC, 0xCC, 0xCC),
        "ScriptSelectionBackground" to rgb(0x0B, 0x5A, 0xAF),
        "StatusBar" to rgb(0x2E, 0x2E, 0x2E),
        "CurrentMarker" to rgb(0x42, 0x42, 0x42),
        "ColorPickerFrame" to rgb(0x22, 0x22, 0x22),
        "GameSettingsTableItem" to rgb(0x35, 0x35, 0x35),
        "GameSettingsTooltip" to rgb(0x42, 0x42, 0x42),
        "EmulatorBar" to rgb(0x29, 0x29, 0x29),
        "EmulatorDropDown" to rgb(0x25, 0x25, 0x25),
        "ViewPortBackground" to rgb(0x25, 0x25, 0x25),
        "AttributeCog" to rgb(0xAA, 0xAA, 0xAA),
    )

    /**
     * Style states: Hover/Pressed lighten or darken non-text colors,
     * Disabled dims, Selected turns text white and item-like backgrounds
     * to the accent #0B5AAF; other modifiers keep the base color.
     */
    fun color(styleName: String, modifier: String): Color3 {
        // The fallback checks substrings in order, with Text first, so a name holding both Text
        // and Border gets the text gray.
        val base = palette[styleName]
            ?: if (styleName.contains("Text")) rgb(0xCC, 0xCC, 0xCC)
            else if (styleName.contains("Border") || styleName.contains("Separator")) rgb(0x1A, 0x1A, 0x1A)
            else rgb(0x2E, 0x2E, 0x2E)
        val isText = styleName.contains("Text")
        // Matching is exact and case-sensitive, so "hover" or any unlisted modifier falls to the
        // else branch and returns base unchanged.
        return when (modifier) {
            "Hover" -> if (isText) base else shade(base, 1.18f)
            "Pressed" -> if (isText) base else shade(base, 0.85f)
            "Disabled" -> if (isText) rgb(0x55, 0x55, 0x55) else shade(base, 0.9f)
            "Selected" -> if (isText) rgb(0xFF, 0xFF, 0xFF)
                else if (styleName in setOf("Item", "TableItem", "Button", "RibbonButton")) rgb(0x0B, 0x5A, 0xAF)
                else shade(base, 1.25f)
            else -> base
        }
    }

    /**
     * Takes an EnumItemV's name or a plain string and gives an empty string for anything else; an
     * empty style name then gets the default background in color.
     */
    private fun enumName(v: LuaValue): String {
        val e = (if (v.isuserdata()) v.touserdata() else null) as? EnumItemV
        return e?.name ?: if (v.isstring()) v.tojstring() else ""
    }

    fun create(rt: LuaRuntime): LuaTable {
        // GetColor reads arguments 2 and 3 because a colon call passes the theme as argument 1; a
        // missing modifier becomes Default and yields the base color.
        val theme = LuaTable().apply {
            set("Name", "Dark")
            set("GetColor", fnv { a ->
                LuaTypes.wrap(
                    color(
                        enumName(a.arg(2)),
                        enumName(a.arg(3)).ifEmpty { "Default" },
                    ),
                )
            })
        }
        // The metatable holds only __type and no __index, so unset theme fields read as nil.
        theme.setmetatable(LuaTable().apply { set("__type", "Instance") })

        // Inside apply, this is the studio table, so both signals belong to it;
        // GetPropertyChangedSignal reads the property name from argument 2 and keys the signal as
        // Changed: plus that name.
        val studio = LuaTable().apply {
            set("Theme", theme)
            set("ThemeChanged", rt.api.signal(this, "ThemeChanged"))
            set("GetPropertyChangedSignal", fnv { a -> rt.api.signal(this, "Changed:${a.arg(2).tojstring()}") })
            set("Grid Size", 1)
            set(
                "Script Editor Color Preset",
                LuaTypes.wrap(EnumItemV("StudioScriptEditorColorPresets", "RobloxDefault", 0)),
            )
        }
        // The flag getters ignore their arguments and always return false, the empty string and 0.
        return LuaTable().apply {
            set("Studio", studio)
            set("GetFFlag", fnv { LuaValue.FALSE })
            set("GetFVariable", fnv { LuaValue.valueOf("") })
            set("GetFInt", fnv { LuaValue.valueOf(0) })
            set("Rendering", LuaTable().apply {
                set("QualityLevel", LuaTypes.wrap(EnumItemV("QualityLevel", "Automatic", 0)))
            })
            // Unknown keys resolve to a fresh empty table, cached on first access.
            setmetatable(LuaTable().apply {
                set(LuaValue.INDEX, fn2 { t, k ->
                    val v = LuaTable()
                    (t as LuaTable).rawset(k, v)
                    // The table is stored with rawset before it is returned, so later reads of the
                    // same key find it without calling __index again; it has no metatable, so a
                    // missing key one level deeper reads as nil.
                    v
                })
            })
        }
    }
}
