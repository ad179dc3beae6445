/*
 * Translates property names between the keys stored on instances and the names shown to users,
 * using one fixed table and its inverse. display and serialized pass unknown names through
 * unchanged. resolve checks the instance's own props to choose which form actually exists.
 */
package com.obrirel.mobilestudiotest.model

/** Some properties are serialized under one name but shown under a
 *  friendlier name, so we translate both ways. */
object PropNames {
    // serialized -> display
    private val toDisplay = mapOf(
        "size" to "Size",
        "Color3uint8" to "Color",
        "shape" to "Shape",
        "formFactorRaw" to "FormFactor",
        "Health_XML" to "Health",
        "MaterialVariantSerialized" to "MaterialVariant",
        "xmlRead_MaxDistance_3" to "RollOffMaxDistance",
        "xmlRead_MinDistance_3" to "RollOffMinDistance",
        "BackgroundColor" to "BackgroundBrickColor",
        "Font_Serialized" to "FontFace",
        "Use2022MaterialsXml" to "Use2022Materials",
    )
    // display -> serialized
    private val fromDisplay = toDisplay.entries.associate { it.value to it.key }

    fun display(n: String): String = toDisplay[n] ?: n
    fun serialized(n: String): String = fromDisplay[n] ?: n

    /** Map a property name (serialized or display) to the name actually stored
     *  on this instance, so a display name round-trips back to its serialized
     *  key (`FontFace` -> `Font_Serialized`, `RollOffMaxDistance` ->
     *  `xmlRead_MaxDistance_3`). Names that already match are returned as-is. */
    fun resolve(inst: Instance, displayName: String): String = when {
        displayName in inst.props -> displayName
        // For example, if FontFace is absent but Font_Serialized is stored, this returns
        // Font_Serialized. If neither is stored, FontFace comes back unchanged.
        fromDisplay[displayName]?.let { it in inst.props } == true -> fromDisplay[displayName]!!
        else -> displayName
    }
}
