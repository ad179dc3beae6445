/*
 * Gives Lua scripts their datatype libraries. install fills the global table with constructor
 * tables such as Vector3, CFrame, BrickColor, UDim2 and Random; their functions read Lua
 * arguments, apply defaults and wrap Kotlin values. The private index functions answer field and
 * method lookups on values that are already wrapped, and return null for any key they do not
 * handle. Enum access goes through enumLib's __index metatable, and enumItem resolves item names,
 * giving unknown names a made-up value. Numbers are kept as Float internally and widened to Lua
 * doubles by n.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import java.util.Random
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * Roblox datatype libraries for Lua: the global constructor tables, field lookups on
 * wrapped datatype values, and the Enum tree.
 */
object LuaTypes {

    /**
     * Like every index function here, it casts its receiver without a check, so it must only be
     * called with the matching type, and it returns null for any key outside its list.
     */
    private fun rayIndex(o: Any, k: String): LuaValue? {
        val r = o as Ray
        return when (k) {
            "Origin" -> wrap(r.origin)
            "Direction" -> wrap(r.direction)
            "Unit" -> wrap(Ray(r.origin, r.direction.unit))
            "ClosestPoint" -> method { a ->
                val value = a.arg(2)
                // The first argument is the ray itself under a colon call, so the point is the
                // second; anything that is not a Vector3 userdata raises a Lua error naming its
                // type.
                val p = (if (value.isuserdata()) value.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + typeOf(value))
                val d = r.direction.unit
                // points behind the origin clamp to the origin itself
                wrap(r.origin + d * (p - r.origin).dot(d).coerceAtLeast(0f))
            }
            else -> null
        }
    }

    private fun region3Index(o: Any, k: String): LuaValue? {
        val r = o as Region3V
        return when (k) {
            "CFrame" -> wrap(r.cframe)
            "Size" -> wrap(r.size)
            "ExpandToGrid" -> method { a ->
                val res = num(a.arg(2)).coerceAtLeast(0.001f)
                // min corner rounds down, max corner rounds up to the grid resolution
                fun lo(x: Float) = floor(x / res) * res
                fun hi(x: Float) = ceil(x / res) * res
                // With res 4, a min x of 5 becomes floor(1.25)*4 = 4 and a max x of 9 becomes
                // ceil(2.25)*4 = 12. The region can only grow to the grid, never shrink.
                wrap(Region3V(Vector3(lo(r.min.x), lo(r.min.y), lo(r.min.z)), Vector3(hi(r.max.x), hi(r.max.y), hi(r.max.z))))
            }
            else -> null
        }
    }

    private fun region3int16Index(o: Any, k: String): LuaValue? {
        val r = o as Region3int16V
        return when (k) {
            "Min" -> wrap(r.min)
            "Max" -> wrap(r.max)
            else -> null
        }
    }

    private fun randomIndex(o: Any, k: String): LuaValue? {
        val r = (o as RandomV).rng
        return when (k) {
            "NextNumber" -> method { a ->
                val mn = optNum(a.arg(2), 0f).toDouble()
                val mx = optNum(a.arg(3), 1f).toDouble()
                LuaValue.valueOf(r.nextDouble() * (mx - mn) + mn)
            }
            "NextInteger" -> method { a ->
                val mn = a.arg(2).checkint()
                // Both bounds are required and inclusive. With mn 3 and mx 5 the result is
                // nextInt(3)+3, that is 3 to 5.
                val mx = a.arg(3).checkint()
                // max(1, …) keeps the bound passed to nextInt positive, so when mx is below mn
                // every call returns mn.
                LuaValue.valueOf(r.nextInt(max(1, mx - mn + 1)) + mn)
            }
            "NextUnitVector" -> method { _ ->
                wrap(Vector3(r.nextGaussian().toFloat(), r.nextGaussian().toFloat(), r.nextGaussian().toFloat()).unit)
            }
            else -> null
        }
    }

    private fun raycastResultIndex(o: Any, k: String): LuaValue? {
        val h = (o as RaycastResultV).hit
        return when (k) {
            "Position" -> wrap(h.position)
            "Normal" -> wrap(h.normal)
            "Distance" -> n(h.distance)
            "Material" -> wrap(EnumItemV("Material", Enums.itemName("Material", h.material) ?: "Plastic", h.material))
            else -> null
        }
    }

    private fun numberSequenceIndex(o: Any, k: String): LuaValue? {
        val s = o as NumberSequence
        // Each keypoint is wrapped separately into a new table on every read, so changes to that
        // table never reach the sequence.
        return if (k == "Keypoints") LuaTable().apply { for (key in s.keys) insert(0, wrap(key)) } else null
    }

    private fun numberKeyIndex(o: Any, k: String): LuaValue? {
        val kp = o as NumberKey
        return when (k) {
            "Time" -> n(kp.time)
            "Value" -> n(kp.value)
            "Envelope" -> n(kp.envelope)
            else -> null
        }
    }

    private fun colorSequenceIndex(o: Any, k: String): LuaValue? {
        val s = o as ColorSequence
        return if (k == "Keypoints") LuaTable().apply { for (key in s.keys) insert(0, wrap(key)) } else null
    }

    private fun colorKeyIndex(o: Any, k: String): LuaValue? {
        val kp = o as ColorKey
        return when (k) {
            "Time" -> n(kp.time)
            "Value" -> wrap(kp.color)
            else -> null
        }
    }

    private fun fontIndex(o: Any, k: String): LuaValue? {
        val f = o as FontValue
        return when (k) {
            "Family" -> LuaValue.valueOf(f.family)
            "Weight" -> wrap(EnumItemV("FontWeight", f.weight.toString(), f.weight))
            "Style" -> wrap(EnumItemV("FontStyle", if (f.style == 1) "Italic" else "Normal", f.style))
            "Bold" -> LuaValue.valueOf(f.weight >= 700)
            else -> null
        }
    }

    private fun rectIndex(o: Any, k: String): LuaValue? {
        val r = o as Rect
        return when (k) {
            "Min" -> wrap(Vector2(r.minX, r.minY))
            "Max" -> wrap(Vector2(r.maxX, r.maxY))
            "Width" -> n(r.maxX - r.minX)
            "Height" -> n(r.maxY - r.minY)
            else -> null
        }
    }

    private fun physicalPropsIndex(o: Any, k: String): LuaValue? {
        val p = o as PhysicalProps
        return when (k) {
            "Density" -> n(p.density)
            "Friction" -> n(p.friction)
            "Elasticity" -> n(p.elasticity)
            "FrictionWeight" -> n(p.frictionWeight)
            "ElasticityWeight" -> n(p.elasticityWeight)
            else -> null
        }
    }

    /**
     * Must run before scripts use these globals. Each lib call replaces any existing global of the
     * same name with a new table.
     */
    fun install(g: LuaTable) {
        fun lib(name: String, build: LuaTable.() -> Unit) { g.set(name, LuaTable().apply(build)) }

        lib("Vector3") {
            set("new", fnv { a -> wrap(Vector3(optNum(a.arg(1), 0f), optNum(a.arg(2), 0f), optNum(a.arg(3), 0f))) })
            set("zero", wrap(Vector3.ZERO)); set("one", wrap(Vector3.ONE))
            set("xAxis", wrap(Vector3.X)); set("yAxis", wrap(Vector3.Y)); set("zAxis", wrap(Vector3.Z))
            set("FromNormalId", fn1 { a -> val i = ((if (a.isuserdata()) a.touserdata() else null) as? EnumItemV)?.value ?: a.toint(); wrap(listOf(Vector3.X, Vector3.Y, Vector3.Z, -Vector3.X, -Vector3.Y, -Vector3.Z)[i.coerceIn(0, 5)]) })
            set("FromAxis", fn1 { a -> val i = ((if (a.isuserdata()) a.touserdata() else null) as? EnumItemV)?.value ?: a.toint(); wrap(Vector3.axis(i)) })
        }
        lib("Vector2") {
            set("new", fnv { a -> wrap(Vector2(optNum(a.arg(1), 0f), optNum(a.arg(2), 0f))) })
            set("zero", wrap(Vector2(0f, 0f))); set("one", wrap(Vector2(1f, 1f)))
            set("xAxis", wrap(Vector2(1f, 0f))); set("yAxis", wrap(Vector2(0f, 1f)))
        }
        // toint turns non-numbers into 0, so missing components become 0 rather than errors.
        lib("Vector3int16") { set("new", fnv { a -> wrap(Vector3int16(a.arg(1).toint(), a.arg(2).toint(), a.arg(3).toint())) }) }
        // Both functions return the argument's text unchanged, as a wrapped string.
        lib("Content") { set("fromUri", fn1 { a -> wrap(a.arg(1).tojstring()) }); set("fromUrl", fn1 { a -> wrap(a.arg(1).tojstring()) }) }
        lib("CFrame") {
            // The case depends on whether the first argument is a Vector3 and on the argument
            // count. A call whose first argument is not a Vector3 ignores its numbers and gets the
            // fixed array from the last branch.
            fun CTor(a: Varargs): CFrameV {
                val p0 = a.arg(1)
                val p = if (p0.isuserdata(Vector3::class.java)) p0.touserdata(Vector3::class.java) as Vector3 else null
                return when {
                    p != null && a.narg() == 1 -> CFrameV.Pos(p)
                    p != null && a.narg() >= 3 -> {
                        // Every argument from the fourth onward is read as a number and becomes a
                        // component passed with the position.
                        val comp = (4..a.narg()).map { num(a.arg(it)) }.toFloatArray()
                        CFrameV(comp, p)
                    }
                    // With exactly two arguments, the second must be a Vector3, which is used as
                    // the look target.
                    p != null -> CFrameV.LookAt(p, a.arg(2).checkuserdata(Vector3::class.java) as Vector3)
                    else -> CFrameV(FloatArray(12).also { m -> listOf(0, 4, 8).forEach { m[it] = 1f } })
                }
            }
            set("new", fnv { a -> wrap(CTor(a)) })
            set("lookAt", fn2 { at, look -> wrap(CFrameV.LookAt(at.checkuserdata(Vector3::class.java) as Vector3, look.checkuserdata(Vector3::class.java) as Vector3)) })
            set("fromEulerAnglesXYZ", fnv { a -> wrap(CFrameV.Euler(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f))) })
            set("fromEulerAnglesYXZ", fnv { a -> wrap(CFrameV.Euler(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f))) })
            set("fromOrientation", fnv { a -> wrap(CFrameV.Euler(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f))) })
            set("fromAxisAngle", fn2 { ax, ang -> val k = (ax.checkuserdata(Vector3::class.java) as Vector3).unit; val col = ax.optvalue(1, LuaValue.valueOf(0.0)).checkdouble().toFloat(); val c = cos(col); val s = sin(col); val t = 1f - c
                wrap(CFrameV(floatArrayOf(t*k.x*k.x+c, t*k.x*k.y-s*k.z, t*k.x*k.z+s*k.y,
                    t*k.x*k.y+s*k.z, t*k.y*k.y+c, t*k.y*k.z-s*k.x, t*k.x*k.z-s*k.y, t*k.y*k.z+s*k.x, t*k.z*k.z+c))) })
            set("identity", wrap(CFrameV(floatArrayOf(1f,0f,0f,0f,1f,0f,0f,0f,1f))))
            set("Angles", fnv { a -> val x = optNum(a.arg(1), 0f) * PI.toFloat() / 180f; val y = optNum(a.arg(2), 0f) * PI.toFloat() / 180f; val z = optNum(a.arg(3), 0f) * PI.toFloat() / 180f; val cx=cos(x);val sx=sin(x);val cy=cos(y);val sy=sin(y);val cz=cos(z);val sz=sin(z)
                wrap(CFrameV(floatArrayOf(cy*cz, sx*sy*cz-cx*sz, cx*sy*cz+sx*sz,
                    cy*sz, sx*sy*sz+cx*cz, cx*sy*sz-sx*cz,
                    -sy, sx*cy, cx*cy))) })
            set("fromMatrix", fnv { a ->
                val pos = a.arg(1).checkuserdata(Vector3::class.java) as Vector3
                // Each of the three Vector3 arguments fills one slot across three rows of four:
                // vector k's x goes to c[k], its y to c[4+k] and its z to c[8+k].
                val c = FloatArray(12)
                // rows are supplied right, up, back (as Vector3) — pack into .new-style layout
                listOf(4, 5, 6).forEachIndexed { row, start -> val v = a.arg(start + 1).checkuserdata(Vector3::class.java) as Vector3
                    c[0 * 4 + row] = v.x; c[1 * 4 + row] = v.y; c[2 * 4 + row] = v.z }
                // The arguments are checked as Vector3 userdata, so a missing vector raises a Lua
                // error instead of defaulting.
                wrap(CFrameV(c, pos)) })
        }
        lib("Color3") {
            set("new", fnv { a -> wrap(Color(floatArrayOf(optNum(a.arg(1), 0f), optNum(a.arg(2), 0f), optNum(a.arg(3), 0f)))) })
            set("fromRGB", fnv { a -> wrap(Color(floatArrayOf(optNum(a.arg(1), 0f) / 255f, optNum(a.arg(2), 0f) / 255f, optNum(a.arg(3), 0f) / 255f))) })
        }
        lib("BrickColor") {
            // mapOf keeps insertion order, which random and palette use when they pick keys.
            val BrickColors = mapOf("White" to Vector3(0.949f,0.953f,0.957f), "Really black" to Vector3(0.07f,0.078f,0.086f),
                "Bright red" to Vector3(0.769f,0.157f,0.137f), "Bright blue" to Vector3(0.012f,0.357f,0.816f),
                "Bright yellow" to Vector3(0.953f,0.804f,0.016f), "Bright green" to Vector3(0.145f,0.502f,0.173f),
                "Bright violet" to Vector3(0.404f,0.318f,0.722f), "Bright orange" to Vector3(0.929f,0.545f,0.094f),
                "Medium stone grey" to Vector3(0.639f,0.639f,0.639f), "Dark stone grey" to Vector3(0.424f,0.447f,0.443f),
                "Sand red" to Vector3(0.631f,0.416f,0.365f), "Sand blue" to Vector3(0.443f,0.541f,0.686f),
                "Sand green" to Vector3(0.478f,0.576f,0.486f), "Sand yellow" to Vector3(0.859f,0.769f,0.533f),
                "Dark orange" to Vector3(0.69f,0.424f,0.129f), "Burnt Sienna" to Vector3(0.74f,0.388f,0.2f),
                "Mid gray" to Vector3(0.537f,0.537f,0.537f), "Black" to Vector3(0.106f,0.165f,0.204f),
                "Brown" to Vector3(0.412f,0.251f,0.122f), "Dark green" to Vector3(0.153f,0.431f,0.176f),
                "Bright red" to Vector3(0.769f,0.157f,0.137f), "Bright blue" to Vector3(0.012f,0.357f,0.816f),
                "Bright yellow" to Vector3(0.953f,0.804f,0.016f), "Earth green" to Vector3(0.153f,0.157f,0.169f),
                "Smoky grey" to Vector3(0.365f,0.369f,0.392f), "Teal" to Vector3(0.0f,0.475f,0.475f),
                "Camo" to Vector3(0.224f,0.349f,0.165f), "Forest green" to Vector3(0.114f,0.439f,0.231f),
                "Deep orange" to Vector3(0.722f,0.318f,0.4f), "Nougat" to Vector3(0.824f,0.576f,0.302f))
            // An unknown name falls back to Medium stone grey instead of failing.
            fun BC(n: String) = BrickColorV(n, BrickColors[n] ?: BrickColors["Medium stone grey"]!!)
            set("new", fnv { a -> if (a.narg() == 1 && a.arg(1).isuserdata(BrickColorV::class.java)) a.arg(1)
                else if (a.narg() == 1 && !a.arg(1).isnumber()) wrap(BC(a.arg(1).tojstring())) else wrap(BC("Medium stone grey")) })
            set("White", fnv { wrap(BC("White")) }); set("Black", fnv { wrap(BC("Black")) })
            set("Red", fnv { wrap(BC("Bright red")) }, ); set("Blue", fnv { wrap(BC("Bright blue")) }); set("Green", fnv { wrap(BC("Bright green")) })
            set("Yellow", fnv { wrap(BC("Bright yellow")) }); set("gray", fnv { wrap(BC("Medium stone grey")) }); set("random", fnv { wrap(BC(BrickColors.keys.random())) })
            set("palette", fn1 { a -> val i = a.toint(); wrap(BC(BrickColors.keys.elementAt((i - 1).mod(BrickColors.size)))) })
        }
        lib("UDim") {
            set("new", fnv { a -> wrap(UDimV(optNum(a.arg(1),0f).toDouble(), a.arg(2).optint(0))) })
        }
        lib("UDim2") {
            set("new", fnv { a -> wrap(UDim2V(UDimV(optNum(a.arg(1),0f).toDouble(), a.arg(2).optint(0)), UDimV(optNum(a.arg(3),0f).toDouble(), a.arg(4).optint(0)))) })
            set("fromScale", fnv { a -> wrap(UDim2V(UDimV(optNum(a.arg(1),0f).toDouble(), 0), UDimV(optNum(a.arg(2),0f).toDouble(), 0))) })
            set("fromOffset", fnv { a -> wrap(UDim2V(UDimV(0.0, a.arg(1).optint(0)), UDimV(0.0, a.arg(2).optint(0)))) })
        }
        lib("TweenInfo") {
            set("new", fnv { a ->
                // enum arguments may be EnumItems or their raw numbers
                fun enumArg(v: LuaValue): Int = ((if (v.isuserdata()) v.touserdata() else null) as? EnumItemV)?.value ?: v.optint(0)
                // The time defaults to 0.2 and the delay to 0, with repeat count and reverses in
                // positions four and five.
                wrap(TweenInfoV(optNum(a.arg(1),0.2f).toDouble(), enumArg(a.arg(2)), enumArg(a.arg(3)),
                    a.arg(4).optint(0), a.arg(5).optboolean(false), optNum(a.arg(6),0f).toDouble())) })
        }
        lib("Ray") {
            set("new", fnv { a -> wrap(Ray(a.arg(1).checkuserdata(Vector3::class.java) as Vector3, a.arg(2).checkuserdata(Vector3::class.java) as Vector3)) })
        }
        lib("Region3") {
            set("new", fnv { a -> wrap(Region3V(a.arg(1).checkuserdata(Vector3::class.java) as Vector3, a.arg(2).checkuserdata(Vector3::class.java) as Vector3)) })
        }
        lib("Region3int16") {
            set("new", fnv { a -> wrap(Region3int16V(Vector3int16(a.arg(1).checkint(), a.arg(2).checkint(), a.arg(3).checkint()),
                Vector3int16(a.arg(4).checkint(), a.arg(5).checkint(), a.arg(6).checkint()))) })
        }
        lib("NumberRange") {
            set("new", fnv { a -> wrap(NumberRangeV(optNum(a.arg(1),0.0f).toDouble(), (if (a.narg() >= 2 && !a.arg(2).isnil()) optNum(a.arg(2),0f).toDouble() else optNum(a.arg(1),0.0f).toDouble()))) })
        }
        lib("NumberSequenceKeypoint") {
            set("new", fnv { a -> wrap(NumberKey(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f))) })
        }
        lib("ColorSequenceKeypoint") {
            set("new", fnv { a -> wrap(ColorKey(optNum(a.arg(1),0f), (a.arg(2).touserdata(Color::class.java) as? Color ?: Color(floatArrayOf(0f,0f,0f))))) })
        }
        lib("NumberSequence") {
            set("new", fnv { a -> val t = a.arg(1).checktable(); wrap(NumberSequence((1..t.length()).map { i -> (t.get(i).touserdata(NumberKey::class.java) as NumberKey) })) })
        }
        lib("ColorSequence") {
            set("new", fnv { a -> val first = a.arg(1); wrap(if (!first.istable()) ColorSequence.solid(first.touserdata(Color::class.java) as Color)
                else { val ks = first.checktable(); ColorSequence((1..ks.length()).map { i -> (ks.get(i).touserdata(ColorKey::class.java) as ColorKey) }) }) })
        }
        lib("Random") {
            set("new", fnv { a -> wrap(RandomV(Random(a.arg(1).optlong(0L)))) })
        }
        lib("Rect") {
            set("new", fnv { a -> wrap(Rect(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f), optNum(a.arg(4),0f))) })
        }
        lib("PhysicalProperties") {
            set("new", fnv { a -> wrap(PhysicalProps(optNum(a.arg(1),0f), optNum(a.arg(2),0f), optNum(a.arg(3),0f), optNum(a.arg(4),0f), optNum(a.arg(5),0f))) })
        }
        lib("Font") {
            set("new", fnv { a ->
                val w = a.arg(2); val s = a.arg(3)
                // The weight defaults to 400 and the style to 0; each accepts an EnumItem or a
                // plain number.
                val weight = if (a.narg() < 2 || w.isnil()) 400 else ((if (w.isuserdata()) w.touserdata() else null) as? EnumItemV)?.value ?: w.toint()
                val style = if (a.narg() < 3 || s.isnil()) 0 else ((if (s.isuserdata()) s.touserdata() else null) as? EnumItemV)?.value ?: s.toint()
                // The family is required, and checkjstring raises a Lua error if it is missing.
                wrap(FontValue(a.arg(1).checkjstring(), weight, style)) })
        }
        // Enum resolves its types by name through an __index metatable.
        g.set("Enum", enumLib())
    }

    /**
     * Resolve the EnumItem for `type.name`; unknown names starting with a letter get a
     * deterministic synthetic value (hash-based, in the upper range).
     */
    fun enumItem(type: String, name: String): LuaValue? {
        val types = com.obrirel.mobilestudiotest.model.Enums.types
        val t = types[type]
        // A type that is missing gives a null table here, so the code goes on to the synthetic
        // path instead of failing.
        val v = t?.get(name)
        if (v != null) return wrap(EnumItemV(type, name, v))
        if (name.isNotEmpty()) {
            // Only names whose first character is a letter get a value. Masking to 16 bits and
            // setting bit 16 gives values from 0x10000 to 0x1FFFF, and a given name always maps to
            // the same value.
            if (name[0].isLetter()) return wrap(EnumItemV(type, name, (name.hashCode() and 0xFFFF) or 0x10000))
        }
        // Reached for empty names and for names that start with a non-letter.
        return null
    }

    fun enumLib(): LuaValue = LuaTable().apply {
        setmetatable(LuaTable().apply {
            set(LuaValue.INDEX, fn2 { _, k -> wrap(EnumTypeV(k.tojstring())) })
        })
        set("GetEnums", fnv { _ ->
            LuaTable().apply { com.obrirel.mobilestudiotest.model.Enums.types.keys.forEach { insert(0, wrap(EnumTypeV(it))) } }
        })
    }

    /**
     * Widens the library's Float values to the doubles Lua numbers use.
     */
    private fun n(v: Float): LuaValue = LuaValue.valueOf(v.toDouble())
}
