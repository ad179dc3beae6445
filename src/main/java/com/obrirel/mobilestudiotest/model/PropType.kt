/*
 * Gives each property value kind an integer code and links codes to value classes both ways. infer
 * picks a code from a runtime value, default builds a starting value for a code, and hidden marks
 * kinds that are kept out of view. PartData.setColor uses COLOR3U8 to tag a Color3uint8 entry it
 * creates.
 */
package com.obrirel.mobilestudiotest.model

/** Property value kinds (DataType). */
object PropType {
    /**
     * The codes are not contiguous: 15, 17 and 29 are absent, and default returns null for any
     * code it does not list.
     */
    const val STRING = 1; const val BOOL = 2; const val INT = 3; const val FLOAT = 4
    const val DOUBLE = 5; const val UDIM = 6; const val UDIM2 = 7; const val RAY = 8
    const val FACES = 9; const val AXES = 10; const val BRICKCOLOR = 11; const val COLOR3 = 12
    const val VECTOR2 = 13; const val VECTOR3 = 14; const val CFRAME = 16; const val ENUM = 18
    const val REF = 19; const val VECTOR3INT16 = 20; const val NUMBERSEQ = 21
    const val COLORSEQ = 22; const val NUMBERRANGE = 23; const val RECT = 24
    const val PHYSPROPS = 25; const val COLOR3U8 = 26; const val INT64 = 27
    const val SHAREDSTRING = 28; const val OPTCFRAME = 30; const val UNIQUEID = 31
    const val FONT = 32; const val SECCAPS = 33; const val CONTENT = 34

    /**
     * null and Instance both map to REF, RawPropValue reports its own stored type, and any
     * unmatched class falls back to STRING. infer never returns COLOR3U8, so a Color3 value is
     * always typed COLOR3.
     */
    fun infer(v: Any?): Int = when (v) {
        is Boolean -> BOOL; is Int -> INT; is Long -> INT64; is Float -> FLOAT
        is Double -> DOUBLE; is String, is BinaryString -> STRING
        is Color3 -> COLOR3; is BrickColorV -> BRICKCOLOR
        is Vector3 -> VECTOR3; is Vector2 -> VECTOR2; is CFrame -> CFRAME
        is EnumValue -> ENUM; is UDim -> UDIM; is UDim2 -> UDIM2
        is Ray -> RAY; is Faces -> FACES; is Axes -> AXES; is Vector3int16 -> VECTOR3INT16
        is NumberSequence -> NUMBERSEQ; is ColorSequence -> COLORSEQ
        is NumberRange -> NUMBERRANGE; is Rect -> RECT; is PhysicalProps -> PHYSPROPS
        is SharedStr -> SHAREDSTRING
        is OptionalCFrame -> OPTCFRAME; is UniqueId -> UNIQUEID; is FontValue -> FONT
        is SecurityCaps -> SECCAPS; is ContentValue -> CONTENT; is RawPropValue -> v.type
        is Instance -> REF; null -> REF; else -> STRING
    }

    /**
     * REF and unlisted codes both give null, so a null result cannot tell a reference apart from
     * an unknown code. COLOR3 and COLOR3U8 share black.
     */
    fun default(t: Int): Any? = when (t) {
        STRING -> ""; BOOL -> false; INT -> 0; INT64 -> 0L; FLOAT -> 0f; DOUBLE -> 0.0
        COLOR3 -> Color3(0f, 0f, 0f); COLOR3U8 -> Color3(0f, 0f, 0f); BRICKCOLOR -> BrickColorV(194)
        VECTOR3 -> Vector3.ZERO; VECTOR2 -> Vector2(0f, 0f); UDIM -> UDim(0f, 0); UDIM2 -> UDim2(0f, 0, 0f, 0)
        CFRAME -> CFrame.IDENTITY; OPTCFRAME -> OptionalCFrame(null); ENUM -> EnumValue(0)
        REF -> null; RAY -> Ray(Vector3.ZERO, Vector3.ZERO); FACES -> Faces(0); AXES -> Axes(0)
        VECTOR3INT16 -> Vector3int16(0, 0, 0); RECT -> Rect(0f, 0f, 0f, 0f); PHYSPROPS -> PhysicalProps(0)
        SHAREDSTRING -> SharedStr(ByteArray(0)); UNIQUEID -> UniqueId(ByteArray(16)); FONT -> FontValue(
            "rbxasset://fonts/families/SourceSansPro.json",
            400,
            0,
            ""
        )
        SECCAPS -> SecurityCaps(0L); CONTENT -> ContentValue(0)
        // Each sequence gets two keys, at times 0 and 1, to span the whole range. The number
        // sequence is held at zero and the color sequence at white.
        NUMBERSEQ -> NumberSequence(listOf(NumberKey(0f, 0f, 0f), NumberKey(1f, 0f, 0f)))
        COLORSEQ -> ColorSequence(listOf(ColorKey(0f, Color3(1f, 1f, 1f), 0f), ColorKey(1f, Color3(1f, 1f, 1f), 0f)))
        NUMBERRANGE -> NumberRange(0f, 0f)
        else -> null
    }

    /** Whether a property of this kind/value is hidden. */
    fun hidden(t: Int, v: Any?): Boolean =
        t == SHAREDSTRING || t == UNIQUEID || t == SECCAPS || v is BinaryString || v is RawPropValue
}
