/*
 * Reads and writes common part fields in an Instance's property map, and returns a fixed default
 * when no usable value is stored, so only the asset-content readers can return null. Getters try
 * keys in order and take the first one whose value casts to the expected type. Setters write back
 * under whichever key already exists. Shape codes come from the class name first, then a shape
 * enum, then a child SpecialMesh.
 */
package com.obrirel.mobilestudiotest.model

/**
 * Helpers around [Instance] properties that expose common part fields
 * (CFrame, Size, Color, shape). Parts may store these under different
 * prop names, so we fall back through a list for each.
 */
object PartData {
    fun cframe(p: Instance): CFrame = (p["CFrame"] as? CFrame) ?: CFrame.IDENTITY

    /**
     * A non-null size wins over Size. If size is not a Vector3, the 4,1,2 default is returned even
     * when Size is valid.
     */
    fun size(p: Instance): Vector3 =
        ((p["size"] ?: p["Size"]) as? Vector3) ?: Vector3(4f, 1f, 2f)

    fun color(p: Instance): Color3 {
        (p["Color3uint8"] as? Color3)?.let { return it }
        (p["Color"] as? Color3)?.let { return it }
        (p["BrickColor"] as? BrickColorV)?.let { return it.color }
        return Color3.fromRGB(163, 162, 165)
    }

    fun transparency(p: Instance): Float = (p["Transparency"] as? Number)?.toFloat() ?: 0f

    fun material(p: Instance): Int = (p["Material"] as? EnumValue)?.value ?: 256

    /** Reads the first non-blank string-ish value across [keys] off an
     *  instance. Used for asset-id props like MeshId/TextureID. */
    fun content(p: Instance, vararg keys: String): String? {
        for (k in keys) {
            // The toString of any non-null value counts, so non-string values match too. A blank
            // value moves on to the next key.
            val s = p[k]?.toString()?.takeIf { it.isNotBlank() }
            if (s != null) return s
        }
        return null
    }

    /** MeshId/MeshID/MeshContent. */
    fun meshContent(p: Instance): String? = content(p, "MeshId", "MeshID", "MeshContent")

    /** TextureID/TextureId/TextureContent. */
    fun textureContent(p: Instance): String? = content(p, "TextureID", "TextureId", "TextureContent")

    /** Shape code derived from the class name, a shape prop, or a child SpecialMesh. */
    fun shape(p: Instance): Int {
        when (p.className) {
            "WedgePart" -> return 3
            "CornerWedgePart" -> return 4
        }
        // Explicit shape prop, then a child SpecialMesh.
        val explicit = ((p["shape"] ?: p["Shape"]) as? EnumValue)?.value
        if (explicit != null) return explicit
        val mesh = p.children.firstOrNull { it.className == "SpecialMesh" }
        if (mesh != null) {
            val meshType = (mesh["MeshType"] as? EnumValue)?.value
            // MeshType 3 gives shape 0 and MeshType 2 gives 3, the WedgePart code. Any other
            // MeshType, or none, gives 1.
            return when (meshType) {
                3 -> 0
                2 -> 3
                else -> 1
            }
        }
        return 1
    }

    fun setCFrame(p: Instance, cf: CFrame) { p["CFrame"] = cf }
    fun setSize(p: Instance, s: Vector3) {
        // Size is written only when Size exists without size; otherwise the value goes to size,
        // which is the key size() reads first.
        if ("Size" in p.props && "size" !in p.props) p["Size"] = s else p["size"] = s
    }
    fun setColor(p: Instance, c: Color3) {
        if ("Color3uint8" in p.props) p["Color3uint8"] = c
        else if ("Color" in p.props) p["Color"] = c
        else { p["Color3uint8"] = c; p.propTypes["Color3uint8"] = PropType.COLOR3U8 }
        // Keep BrickColor in sync if present.
        if ("BrickColor" in p.props) {
            p["BrickColor"] = BrickColorV(BrickColors.closest(c))
        }
    }
}
