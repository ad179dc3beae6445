/*
 * Exposes Kotlin value types to LuaJ scripts as read-only userdata. The initializer registers one
 * metatable per Java class, each holding a "__type" name, an __index that sends string keys to a
 * per-type lookup function, a __newindex that always throws, a __tostring, and optionally
 * arithmetic metamethods. wrap picks that table by the object's exact runtime class, and typeOf
 * reads "__type" back so scripts see names such as "Vector3" instead of "userdata". All
 * registration runs in the object initializer, so it is complete before the first wrap call.
 *
 * The members below come in sections: vector and CFrame metatables, Color3, BrickColor, UDim and Enum
 * lookups, the lookups and install of the remaining types, and the per-type constructor libraries that
 * install puts on the globals, then easing and lerping for tweens. The plain function adapters and
 * number readers stand at the end, outside the object.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction

/**
 * Roblox datatype libraries for Lua: the global constructor tables, field lookups on
 * wrapped datatype values, and the Enum tree.
 */
object LuaTypes {

    /**
     * Filled only during init; lookups use the exact class, so a subclass of a registered type
     * does not match its parent's table.
     */
    private val metas = HashMap<Class<*>, LuaTable>()

    init {
        // Component keys accept both cases. Method keys return functions that expect colon-call
        // syntax, so arg(1) is the receiver. Any unlisted key yields null, which __index turns
        // into an error.
        meta(Vector3::class.java, "Vector3", { o, k ->
            val v = o as Vector3
            when (k) {
                "x", "X" -> n(v.x)
                "y", "Y" -> n(v.y)
                "z", "Z" -> n(v.z)
                "Magnitude", "magnitude" -> n(v.magnitude)
                "Unit", "unit" -> wrap(v.unit)
                "Lerp", "lerp" -> method { a -> wrap(arg3(a, 1).lerp(arg3(a, 2), a.arg(3).num())) }
                "Dot" -> method { a -> n(arg3(a, 1).dot(arg3(a, 2))) }
                "Cross" -> method { a -> wrap(arg3(a, 1).cross(arg3(a, 2))) }
                "FuzzyEq" -> method { a ->
                    val eps = a.arg(3).optNum(1e-5f)
                    // eps is optNum's result for the third argument, with 1e-5 supplied as the
                    // fallback. For example, (0,0,0) against (0,0,0.00001) gives a distance of
                    // 1e-5, which is not greater than eps, so the result is true.
                    LuaValue.valueOf((arg3(a, 1) - arg3(a, 2)).magnitude <= eps)
                }
                "Floor" -> method { a ->
                    val x = arg3(a, 1)
                    wrap(Vector3(kotlin.math.floor(x.x), kotlin.math.floor(x.y), kotlin.math.floor(x.z)))
                }
                "Ceil" -> method { a ->
                    val x = arg3(a, 1)
                    wrap(Vector3(kotlin.math.ceil(x.x), kotlin.math.ceil(x.y), kotlin.math.ceil(x.z)))
                }
                "Sign" -> method { a ->
                    val x = arg3(a, 1)
                    // Each component maps to -1, 0 or 1, so (-2, 0, 3) becomes (-1, 0, 1).
                    wrap(
                        Vector3(
                            kotlin.math.sign(x.x),
                            kotlin.math.sign(x.y),
                            kotlin.math.sign(x.z)
                        )
                    )
                }
                "Max" -> method { a -> wrap(arg3(a, 1).max(arg3(a, 2))) }
                "Min" -> method { a -> wrap(arg3(a, 1).min(arg3(a, 2))) }
                "Abs" -> method { a -> wrap(arg3(a, 1).abs()) }
                "Angle" -> method { a ->
                    val u = arg3(a, 1).unit; val w = arg3(a, 2).unit
                    // Float rounding can push the dot product of two unit vectors just past 1, for
                    // example to 1.0000001, and acos of that is NaN. Clamping gives acos(1) = 0
                    // for parallel vectors.
                    n(kotlin.math.acos(u.dot(w).coerceIn(-1f, 1f)))
                }
                else -> null
            }
        }, { mt ->
            // a single LuaValue's arg(1) is the value itself
            mt.set(LuaValue.ADD, fn2 { a, b -> wrap(arg3(a, 1) + arg3(b, 1)) })
            // Both operands must be Vector3 here; Vector3 + 5 fails in arg3 with "Vector3
            // expected, got number".
            mt.set(LuaValue.SUB, fn2 { a, b -> wrap(arg3(a, 1) - arg3(b, 1)) })
            mt.set(LuaValue.MUL, fn2 { a, b -> vector3Times(a, b) })
            mt.set(LuaValue.DIV, fn2 { a, b -> vector3Div(a, b) })
            mt.set(LuaValue.UNM, fn1 { a -> vector3Negate(a) })
        })

        // Types registered without an extra function receive no arithmetic metamethods from this
        // object.
        meta(Vector2::class.java, "Vector2", ::vector2Index, ::initVector2Meta)
        meta(Vector3int16::class.java, "Vector3int16", ::vector3int16Index)
        meta(CFrame::class.java, "CFrame", ::cframeIndex, ::initCFrameMeta)
        meta(Color3::class.java, "Color3", ::color3Index)
        meta(BrickColorV::class.java, "BrickColor", ::brickColorIndex)
        meta(UDim::class.java, "UDim", ::udimIndex, ::udimMeta)
        meta(UDim2::class.java, "UDim2", ::udim2Index, ::udim2Meta)
        meta(EnumItemV::class.java, "EnumItem", ::enumItemIndex, ::enumItemMeta)
        meta(EnumTypeV::class.java, "Enum", ::enumTypeIndex, ::enumTypeMeta)
        meta(TweenInfoV::class.java, "TweenInfo", ::tweenInfoIndex)
        meta(NumberRange::class.java, "NumberRange", ::numberRangeIndex)
        meta(Ray::class.java, "Ray", ::rayIndex)
        meta(Region3V::class.java, "Region3", ::region3Index)
        meta(Region3int16V::class.java, "Region3int16", ::region3int16Index)
        meta(RandomV::class.java, "Random", ::randomIndex)
        meta(RaycastResultV::class.java, "RaycastResult", ::raycastResultIndex)
        meta(NumberSequence::class.java, "NumberSequence", ::numberSequenceIndex)
        meta(NumberKey::class.java, "NumberSequenceKeypoint", ::numberKeyIndex)
        meta(ColorSequence::class.java, "ColorSequence", ::colorSequenceIndex)
        meta(ColorKey::class.java, "ColorSequenceKeypoint", ::colorKeyIndex)
        meta(FontValue::class.java, "Font", ::fontIndex)
        meta(Rect::class.java, "Rect", ::rectIndex)
        meta(PhysicalProps::class.java, "PhysicalProperties", ::physicalPropsIndex)
    }

    /**
     * Non-userdata values report LuaJ's own type name, such as "number" or "table". Userdata whose
     * metatable lacks a string "__type" reports "userdata".
     */
    fun typeOf(v: LuaValue): String {
        if (v.isuserdata()) {
            val mt = v.getmetatable()
            val t = mt?.get("__type")
            if (t != null && t.isstring()) return t.tojstring()
            return "userdata"
        }
        return v.typename()
    }

    fun wrap(o: Any): LuaValue {
        // An unregistered class gets a freshly built generic table. typeOf then returns that
        // class's simple name.
        val mt = metas[o.javaClass] ?: generic(o.javaClass.simpleName)
        return LuaUserdata(o, mt)
    }

    /**
     * This table has no __index, so reading any member of such a value fails in the Lua runtime.
     */
    private fun generic(name: String): LuaTable {
        val t = LuaTable()
        t.set("__type", name)
        t.set(LuaValue.TOSTRING, fn1 { v -> LuaValue.valueOf(v.touserdata().toString()) })
        return t
    }

    private fun meta(
        cls: Class<*>,
        typeName: String,
        index: (Any, String) -> LuaValue?,
        extra: (LuaTable) -> Unit = {}
    ) {
        val mt = LuaTable()
        mt.set("__type", typeName)
        // The key is converted to a string, so a numeric key such as 1 is looked up as "1".
        mt.set(LuaValue.INDEX, fn2 { self, key ->
            val k = key.tojstring()
            index(self.touserdata(), k) ?: throw LuaError("$k is not a valid member of $typeName")
        })
        // Every wrapped value is immutable from Lua; a line such as v.X = 1 raises this error.
        mt.set(LuaValue.NEWINDEX, fn2 { _, key -> throw LuaError("${key.tojstring()} cannot be assigned to") })
        mt.set(LuaValue.TOSTRING, fn1 { v -> LuaValue.valueOf(v.touserdata().toString()) })
        // extra runs after the base entries, so it can add metamethods or override them.
        extra(mt)
        // Registering the same class a second time replaces its earlier table.
        metas[cls] = mt
    }

    // helpers
    private fun method(f: (Varargs) -> Varargs): LuaValue = fnv(f)

    /**
     * Lua numbers are doubles, so floats are widened before they reach scripts.
     */
    private fun n(v: Float): LuaValue = LuaValue.valueOf(v.toDouble())
    fun v3(v: Vector3): LuaValue = wrap(v)
    /**
     * i is the position in the argument list; for a colon call, position 1 is the receiver. Any
     * value that is not Vector3 userdata raises an error that names the type typeOf reports for
     * it.
     */
    private fun arg3(a: Varargs, i: Int): Vector3 {
        val v = a.arg(i)
        return (v.touserdata() as? Vector3) ?: throw LuaError("Vector3 expected, got ${typeOf(v)}")
    }

    /*
     * Exposes the Vector2, Vector3 and CFrame model types to LuaJ scripts. The index functions map a
     * property or method name to a Lua value, accepting each capitalisation the code lists, and return
     * null for any other key. The metatable setup installs arithmetic metamethods. Every operand goes
     * through luaTypeName, so a wrong type raises a LuaError that names the expected type instead of
     * failing a Kotlin cast.
     */
    // Returns the userdata held by v as T, or raises a Lua error naming the expected type.
    private inline fun <reified T> luaTypeName(v: LuaValue, typeName: String): T =
        (if (v.isuserdata()) v.touserdata() else null) as? T
            ?: throw LuaError("$typeName expected, got ${typeOf(v)}")

    /**
     * Lua passes __mul operands in source order, so a scalar may sit on either side. For 2 * v the
     * first branch scales b, and for v * 2 the second branch scales a. Two vectors multiply
     * through Vector3.times.
     */
    private fun vector3Times(a: LuaValue, b: LuaValue): LuaValue = when {
        a.isnumber() -> wrap(luaTypeName<Vector3>(b, "Vector3").times(a.num()))
        b.isnumber() -> wrap(luaTypeName<Vector3>(a, "Vector3").times(b.num()))
        else -> wrap(luaTypeName<Vector3>(a, "Vector3").times(
            luaTypeName<Vector3>(b, "Vector3")))
    }

    private fun vector3Div(a: LuaValue, b: LuaValue): LuaValue = when {
        b.isnumber() -> wrap(luaTypeName<Vector3>(a, "Vector3").div(b.num()))
        // A number divided by a vector is worked out per component, so 2 / Vector3(1, 4, 8) gives
        // (2, 0.5, 0.25).
        a.isnumber() -> {
            val v = luaTypeName<Vector3>(b, "Vector3")
            wrap(Vector3(a.num() / v.x, a.num() / v.y, a.num() / v.z))
        }
        else -> wrap(luaTypeName<Vector3>(a, "Vector3").div(
            luaTypeName<Vector3>(b, "Vector3")))
    }

    private fun vector3Negate(a: LuaValue): LuaValue =
        wrap(luaTypeName<Vector3>(a, "Vector3").unaryMinus())

    /**
     * The cast expects only Vector2 objects to be routed here. For Dot and Lerp, the lambda reads
     * the receiver as argument 1 and the other vector as argument 2, which matches a colon call
     * such as v:Dot(w).
     */
    fun vector2Index(o: Any, k: String): LuaValue? {
        val v = o as Vector2
        return when (k) {
            "X", "x" -> n(v.x)
            "Y", "y" -> n(v.y)
            "Magnitude", "magnitude" -> n(v.magnitude)
            "Unit", "unit" -> wrap(v.unit)
            "Dot" -> method { a -> n(luaTypeName<Vector2>(a.arg(1), "Vector2").dot(luaTypeName<Vector2>(a.arg(2), "Vector2"))) }
            "Lerp" -> method { a -> wrap(luaTypeName<Vector2>(a.arg(1), "Vector2").lerp(luaTypeName<Vector2>(a.arg(2), "Vector2"), a.arg(3).num())) }
            else -> null
        }
    }

    /**
     * Multiplication mirrors Vector3 and accepts a scalar on either side of a Vector2.
     */
    fun initVector2Meta(meta: LuaTable) {
        meta.set(LuaValue.ADD, fn2 { a, b -> wrap(luaTypeName<Vector2>(a, "Vector2").plus(luaTypeName<Vector2>(b, "Vector2"))) })
        meta.set(LuaValue.SUB, fn2 { a, b -> wrap(luaTypeName<Vector2>(a, "Vector2").minus(luaTypeName<Vector2>(b, "Vector2"))) })
        meta.set(LuaValue.MUL, fn2 { a, b ->
            when {
                a.isnumber() -> wrap(luaTypeName<Vector2>(b, "Vector2").times(a.num()))
                b.isnumber() -> wrap(luaTypeName<Vector2>(a, "Vector2").times(b.num()))
                else -> wrap(luaTypeName<Vector2>(a, "Vector2").times(luaTypeName<Vector2>(b, "Vector2")))
            }
        })
        // Only the right operand is read as a number, so there is no number-over-vector or
        // vector-over-vector form, unlike Vector3.
        meta.set(LuaValue.DIV, fn2 { a, b -> wrap(luaTypeName<Vector2>(a, "Vector2").div(b.num())) })
        meta.set(LuaValue.UNM, fn1 { a -> wrap(luaTypeName<Vector2>(a, "Vector2").unaryMinus()) })
    }

    /**
     * Works like vector2Index, but for CFrame. Properties are computed on each access. XVector,
     * YVector and ZVector are the columns of the rotation matrix, and methods are bound by
     * function reference. ToOrientation and ToEulerAnglesYXZ share one function.
     */
    fun cframeIndex(o: Any, k: String): LuaValue? {
        val c = o as CFrame
        return when (k) {
            "Position", "p" -> wrap(c.position)
            "Rotation" -> wrap(c.rotationOnly())
            "X", "x" -> n(c.x)
            "Y", "y" -> n(c.y)
            "Z", "z" -> n(c.z)
            "RightVector", "rightVector" -> wrap(c.rightVector)
            "UpVector", "upVector" -> wrap(c.upVector)
            "LookVector", "lookVector" -> wrap(c.lookVector)
            "XVector" -> wrap(Vector3(c.r00, c.r10, c.r20))
            "YVector" -> wrap(Vector3(c.r01, c.r11, c.r21))
            "ZVector" -> wrap(Vector3(c.r02, c.r12, c.r22))
            "Inverse", "inverse" -> method(::cframeInverse)
            "Lerp", "lerp" -> method(::cframeLerp)
            "ToWorldSpace", "toWorldSpace" -> method(::cframeTimesCFrame)
            "ToObjectSpace", "toObjectSpace" -> method(::cframeInverseTimesCFrame)
            "PointToWorldSpace", "pointToWorldSpace" -> method(::cframeTimesVector)
            "PointToObjectSpace", "pointToObjectSpace" -> method(::cframePointToObject)
            "VectorToWorldSpace", "vectorToWorldSpace" -> method(::cframeVectorToWorld)
            "VectorToObjectSpace", "vectorToObjectSpace" -> method(::cframeVectorToObject)
            "ToEulerAnglesXYZ", "toEulerAnglesXYZ" -> method(::cframeEulerAngles)
            "ToOrientation", "ToEulerAnglesYXZ", "toEulerAnglesYXZ" -> method(::cframeOrientation)
            "GetComponents", "components" -> method(::cframeComponents)
            "Orthonormalize" -> method(::cframeOrthonormalize)
            "ToAxisAngle" -> method(::cframeAxisAngle)
            else -> null
        }
    }

    /*
     * Exposes CFrame, Vector3 and Color3 model values to Lua scripts run by LuaJ. Each CFrame function
     * pulls its operands out of the Lua arguments with the userdata helper, calls the matching model
     * method and hands the result back through wrap. Angle and component queries instead return
     * several Lua numbers at once as varargs. initCFrameMeta installs the operator functions in a
     * metatable, and color3Index resolves key lookups on a Color3.
     */
    // Reads userdata of type T from a Lua value, or raises a Lua error naming the expected type.
    private inline fun <reified T> LuaValue.userdata(name: String): T =
        (if (isuserdata()) touserdata() else null) as? T
            ?: throw LuaError("$name expected, got ${typeOf(this)}")

    // --- CFrame ---

    fun cframeInverse(a: Varargs) = wrap(a.arg(1).userdata<CFrame>("CFrame").inverse())

    /**
     * The third argument is read as a number and used as the blend fraction between the two
     * CFrames.
     */
    fun cframeLerp(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").lerp(a.arg(2).userdata<CFrame>("CFrame"), a.arg(3).num()))

    fun cframeTimesCFrame(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame") * a.arg(2).userdata<CFrame>("CFrame"))

    /**
     * The first CFrame is inverted before multiplying, so this yields a⁻¹·b rather than a·b.
     */
    fun cframeInverseTimesCFrame(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").inverse() * a.arg(2).userdata<CFrame>("CFrame"))

    fun cframeTimesVector(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame") * a.arg(2).userdata<Vector3>("Vector3"))

    fun cframePointToObject(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").pointToObject(a.arg(2).userdata<Vector3>("Vector3")))

    fun cframeVectorToWorld(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").vectorToWorld(a.arg(2).userdata<Vector3>("Vector3")))

    fun cframeVectorToObject(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").vectorToObject(a.arg(2).userdata<Vector3>("Vector3")))

    fun cframeEulerAngles(a: Varargs): Varargs {
        val r = a.arg(1).userdata<CFrame>("CFrame").toEulerXYZ()
        return LuaValue.varargsOf(arrayOf(n(r.x), n(r.y), n(r.z)))
    }

    fun cframeOrientation(a: Varargs): Varargs {
        val r = a.arg(1).userdata<CFrame>("CFrame").toOrientation()
        return LuaValue.varargsOf(arrayOf(n(r.x), n(r.y), n(r.z)))
    }

    /**
     * Each entry of components() becomes a separate Lua return value, in the same order that
     * components() lists them.
     */
    fun cframeComponents(a: Varargs): Varargs =
        LuaValue.varargsOf(
            a.arg(1).userdata<CFrame>("CFrame").components().map { n(it) }.toTypedArray(),
        )

    fun cframeOrthonormalize(a: Varargs) =
        wrap(a.arg(1).userdata<CFrame>("CFrame").orthonormalize())

    /**
     * The quaternion is indexed with q[3] as the scalar part, and the clamps keep acos and sqrt
     * out of NaN when rounding drifts past ±1 or below 0. For the identity, q[3]=1 gives an angle
     * of 0 and s=0, so the axis falls back to X. For q=(0,1,0,0), the angle is π, s=1 and the axis
     * is (0,1,0).
     */
    fun cframeAxisAngle(a: Varargs): Varargs {
        val q = a.arg(1).userdata<CFrame>("CFrame").toQuaternion()
        val ang = 2f * acos(q[3].coerceIn(-1f, 1f))
        val s = sqrt((1f - q[3] * q[3]).coerceAtLeast(0f))
        val axis = if (s < 1e-5f) Vector3.X else Vector3(q[0] / s, q[1] / s, q[2] / s)
        return LuaValue.varargsOf(wrap(axis), n(ang))
    }

    /**
     * Only the left operand must be a CFrame. The right operand's runtime type picks the result,
     * and anything else raises a LuaError.
     */
    fun cframeMul(a: LuaValue, b: LuaValue): LuaValue {
        val c = a.userdata<CFrame>("CFrame")
        return when (val o = b.touserdata()) {
            is CFrame -> wrap(c * o)
            is Vector3 -> wrap(c * o)
            else -> throw LuaError("invalid argument to CFrame multiplication")
        }
    }

    fun cframeAdd(a: LuaValue, b: LuaValue) = wrap(a.userdata<CFrame>("CFrame") + b.userdata<Vector3>("Vector3"))

    fun cframeSub(a: LuaValue, b: LuaValue) = wrap(a.userdata<CFrame>("CFrame") - b.userdata<Vector3>("Vector3"))

    /**
     * Lua's *, + and - on a value with this metatable dispatch to the functions above.
     */
    fun initCFrameMeta(meta: LuaTable) {
        meta[LuaValue.MUL] = fn2(::cframeMul)
        meta[LuaValue.ADD] = fn2(::cframeAdd)
        meta[LuaValue.SUB] = fn2(::cframeSub)
    }

    // --- Color3 ---

    fun color3Index(o: Any, k: String): LuaValue? {
        // The cast requires callers to pass a Color3.
        val c = o as Color3
        // Unknown keys return null, leaving the fallback to the caller.
        return when (k) {
            "r", "R" -> n(c.r)
            "g", "G" -> n(c.g)
            "b", "B" -> n(c.b)
            "ToHex" -> method(::toHexVarargs)
            "Lerp", "lerp" -> method(::lerpColor3)
            "ToHSV" -> method(::toHsvVarargs)
            else -> null
        }
    }


    /*
     * Exposes Kotlin value types to LuaJ scripts. The index functions turn a field name read on a
     * userdata object into a LuaValue, and return null for any key they don't handle. The meta
     * functions put arithmetic and tostring metamethods on a metatable. The argument helpers unwrap
     * userdata and raise a LuaError that names the actual type when the payload is wrong. Enum items
     * and enum types are built from the Enums registry on each access.
     */
    // ================= helpers: Color3 =================

    internal fun lerpColor3(a: Varargs): Varargs = wrap(colorArg(a.arg(1)).lerp(colorArg(a.arg(2)), a.arg(3).num()))

    /**
     * LuaJ's touserdata gives null for values that are not userdata, so a plain number or table
     * also reaches the LuaError.
     */
    internal fun colorArg(v: LuaValue): Color3 = v.touserdata() as? Color3 ?: throw LuaError("Color3 expected, got ${typeOf(v)}")

    internal fun toHsvVarargs(a: Varargs): Varargs {
        val c = colorArg(a.arg(1))
        val hsv = c.toHSV()
        // Returns the components as three separate Lua results rather than a table, so a script
        // can write local h, s, v = ... to receive them.
        return LuaValue.varargsOf(arrayOf(n(hsv[0]), n(hsv[1]), n(hsv[2])))
    }

    /**
     * The result is lowercased whatever casing toHex produces.
     */
    internal fun toHexVarargs(a: Varargs): Varargs = LuaValue.valueOf(colorArg(a.arg(1)).toHex().lowercase())

    /**
     * The cast throws ClassCastException if self is not a BrickColorV, so a caller must pair this
     * function with that type. The r, g and b keys read the underlying color, so channel reads
     * work the same as on a Color3.
     */
    internal fun brickColorIndex(self: Any, key: String): LuaValue? {
        self as BrickColorV
        return when (key) {
            "Color" -> wrap(self.color)
            "Number" -> LuaValue.valueOf(self.number)
            "Name" -> LuaValue.valueOf(self.name)
            "r" -> n(self.color.r)
            "g" -> n(self.color.g)
            "b" -> n(self.color.b)
            else -> null
        }
    }

    internal fun udimIndex(self: Any, key: String): LuaValue? {
        self as UDim
        return when (key) {
            "Scale" -> n(self.scale)
            "Offset" -> LuaValue.valueOf(self.offset)
            else -> null
        }
    }

    /**
     * Both operands must be UDim, so UDim + 1 raises a LuaError. For example, UDim(0.5, 10) +
     * UDim(0.25, -4) gives UDim(0.75, 6).
     */
    internal fun udimMeta(meta: LuaTable) {
        meta.set(LuaValue.ADD, fn2 { a, b ->
            val x = a.touserdata() as? UDim ?: throw LuaError("UDim expected, got ${typeOf(a)}")
            val y = b.touserdata() as? UDim ?: throw LuaError("UDim expected, got ${typeOf(b)}")
            wrap(UDim(x.scale + y.scale, x.offset + y.offset))
        })
        meta.set(LuaValue.SUB, fn2 { a, b ->
            val x = a.touserdata() as? UDim ?: throw LuaError("UDim expected, got ${typeOf(a)}")
            val y = b.touserdata() as? UDim ?: throw LuaError("UDim expected, got ${typeOf(b)}")
            wrap(UDim(x.scale - y.scale, x.offset - y.offset))
        })
    }

    /**
     * X and Width name the same axis, and so do Y and Height. Lerp takes its start value from
     * argument 1 and its goal from argument 2, so u:Lerp(goal, t) passes u as the start value.
     */
    internal fun udim2Index(self: Any, key: String): LuaValue? {
        self as UDim2
        return when (key) {
            "X", "Width" -> wrap(UDim(self.xs, self.xo))
            "Y", "Height" -> wrap(UDim(self.ys, self.yo))
            "Lerp" -> method { a -> wrap(udim2Arg(a.arg(1)).lerp(udim2Arg(a.arg(2)), a.arg(3).num())) }
            else -> null
        }
    }

    internal fun udim2Arg(v: LuaValue): UDim2 = v.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(v)}")

    internal fun udim2Meta(meta: LuaTable) {
        meta.set(LuaValue.ADD, fn2 { a, b ->
            val x = a.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(a)}")
            val y = b.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(b)}")
            wrap(UDim2(x.xs + y.xs, x.xo + y.xo, x.ys + y.ys, x.yo + y.yo))
        })
        meta.set(LuaValue.SUB, fn2 { a, b ->
            val x = a.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(a)}")
            val y = b.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(b)}")
            wrap(UDim2(x.xs - y.xs, x.xo - y.xo, x.ys - y.ys, x.yo - y.yo))
        })
        // Unary minus negates all four components, both scales and both offsets.
        meta.set(LuaValue.UNM, fn1 {
            val x = it.touserdata() as? UDim2 ?: throw LuaError("UDim2 expected, got ${typeOf(it)}")
            wrap(UDim2(-x.xs, -x.xo, -x.ys, -x.yo))
        })
    }

    internal fun enumItemIndex(self: Any, key: String): LuaValue? {
        self as EnumItemV
        // IsA only compares argument 2 with the item's enum type name, so item:IsA("EasingStyle")
        // is true for every EasingStyle item.
        return when (key) {
            "Name" -> LuaValue.valueOf(self.name)
            "Value" -> LuaValue.valueOf(self.value)
            "EnumType" -> wrap(EnumTypeV(self.type))
            "IsA" -> method { a -> LuaValue.valueOf(a.arg(2).tojstring() == self.type) }
            else -> null
        }
    }

    internal fun enumItemMeta(meta: LuaTable) {
        // Produces text such as Enum.Type.Name.
        meta.set(LuaValue.TOSTRING, fn1 { LuaValue.valueOf("Enum.${(it.touserdata() as EnumItemV).type}.${(it.touserdata() as EnumItemV).name}") })
    }

    internal fun enumTypeIndex(self: Any, key: String): LuaValue? {
        self as EnumTypeV
        // Any other key is looked up as an item name, so Enum.X.Foo works. An item named
        // GetEnumItems, FromName or FromValue is hidden by these methods.
        return when (key) {
            "GetEnumItems" -> method {
                // A new table is built on every call. An unknown type name yields an empty table
                // because of orEmpty.
                val t = LuaTable()
                // position 0 appends at the end of the table
                for ((n, v) in Enums.types[self.name].orEmpty()) t.insert(0, wrap(EnumItemV(self.name, n, v)))
                t
            }
            "FromName" -> method { a -> enumItem(self.name, a.arg(2).tojstring()) ?: LuaValue.NIL }
            "FromValue" -> method { a ->
                val n = Enums.itemName(self.name, a.arg(2).toint()) ?: return@method LuaValue.NIL
                wrap(EnumItemV(self.name, n, a.arg(2).toint()))
            }
            else -> enumItem(self.name, key)
        }
    }

    internal fun enumTypeMeta(meta: LuaTable) {
        meta.set(LuaValue.TOSTRING, fn1 { LuaValue.valueOf((it.touserdata() as EnumTypeV).name) })
    }

    internal fun tweenInfoIndex(self: Any, key: String): LuaValue? {
        self as TweenInfoV
        return when (key) {
            "Time" -> n(self.time)
            "EasingStyle" -> wrap(EnumItemV("EasingStyle", Enums.itemName("EasingStyle", self.style) ?: "Quad", self.style))
            "EasingDirection" -> wrap(EnumItemV("EasingDirection", Enums.itemName("EasingDirection", self.direction) ?: "Out", self.direction))
            "RepeatCount" -> LuaValue.valueOf(self.repeatCount)
            "Reverses" -> LuaValue.valueOf(self.reverses)
            "DelayTime" -> n(self.delay)
            else -> null
        }
    }

    internal fun numberRangeIndex(self: Any, key: String): LuaValue? {
        self as NumberRange
        return when (key) {
            "Min" -> n(self.min)
            "Max" -> n(self.max)
            else -> null
        }
    }

    /*
     * Gives Lua scripts their datatype libraries. install fills the global table with constructor
     * tables such as Vector3, CFrame, BrickColor, UDim2 and Random; their functions read Lua
     * arguments, apply defaults and wrap Kotlin values. The private index functions answer field and
     * method lookups on values that are already wrapped, and return null for any key they do not
     * handle. Enum access goes through enumLib's __index metatable, and enumItem resolves item names,
     * giving unknown names a made-up value. Numbers are kept as Float internally and widened to Lua
     * doubles by n.
     */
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
                val res = a.arg(2).num().coerceAtLeast(0.001f)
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

    private fun vector3int16Index(o: Any, k: String): LuaValue? {
        val v = o as Vector3int16
        return when (k) {
            "X", "x" -> LuaValue.valueOf(v.x)
            "Y", "y" -> LuaValue.valueOf(v.y)
            "Z", "z" -> LuaValue.valueOf(v.z)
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
                val mn = a.arg(2).optNum(0f).toDouble()
                val mx = a.arg(3).optNum(1f).toDouble()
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
            set("new", fnv { a -> wrap(Vector3(a.arg(1).optNum(0f), a.arg(2).optNum(0f), a.arg(3).optNum(0f))) })
            set("zero", wrap(Vector3.ZERO)); set("one", wrap(Vector3.ONE))
            set("xAxis", wrap(Vector3.X)); set("yAxis", wrap(Vector3.Y)); set("zAxis", wrap(Vector3.Z))
            set("FromNormalId", fn1 { a -> val i = ((if (a.isuserdata()) a.touserdata() else null) as? EnumItemV)?.value ?: a.toint(); wrap(listOf(Vector3.X, Vector3.Y, Vector3.Z, -Vector3.X, -Vector3.Y, -Vector3.Z)[i.coerceIn(0, 5)]) })
            set("FromAxis", fn1 { a -> val i = ((if (a.isuserdata()) a.touserdata() else null) as? EnumItemV)?.value ?: a.toint(); wrap(Vector3.axis(i)) })
        }
        // The other tables come from the per-type libraries further down; Vector2 adds its
        // constants to the constructor from installVector2.
        lib("Vector2") {
            installVector2(this)
            set("zero", wrap(Vector2(0f, 0f))); set("one", wrap(Vector2(1f, 1f)))
            set("xAxis", wrap(Vector2(1f, 0f))); set("yAxis", wrap(Vector2(0f, 1f)))
        }
        lib("Vector3int16", ::installVector3int16)
        lib("Content", ::installContent)
        lib("CFrame", ::installCFrame)
        lib("Color3", ::installColor3)
        lib("BrickColor", ::brickColorLib)
        lib("UDim", ::uDimLib)
        lib("UDim2", ::uDim2Lib)
        lib("TweenInfo", ::tweenInfoLib)
        lib("Ray", ::rayLib)
        lib("Region3", ::region3Lib)
        lib("Region3int16", ::region3int16Lib)
        lib("NumberRange", ::numberRangeLib)
        lib("NumberSequenceKeypoint", ::ctorLib)
        lib("ColorSequenceKeypoint", ::registerColorKeyLib)
        lib("NumberSequence", ::registerNumberSequenceLib)
        lib("ColorSequence", ::registerColorSequenceLib)
        lib("Random", ::registerRandomLib)
        lib("Rect", ::registerRectLib)
        lib("PhysicalProperties", ::registerPhysicalPropsLib)
        lib("Font", ::registerFontLib)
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

    /*
     * Builds the Lua-side constructor tables for Vector2, Vector3int16, Content, CFrame and Color3.
     * Each install function fills a LuaTable supplied by the caller with functions that read Lua
     * arguments, convert them into Kotlin model values and return them wrapped for Lua. Object
     * arguments are accepted only as userdata holding a Vector3; anything else raises a LuaError that
     * names the received type. The install functions only set keys, so calling one again on the same
     * table replaces the earlier entries.
     */
    // ─── Vector2 ─────────────────────────────────────────────

    fun installVector2(lib: LuaTable) {
        lib.set("new", fnv(::vector2New))
    }

    /**
     * Missing coordinates default to 0, so Vector2.new() gives (0, 0) and Vector2.new(3) gives (3,
     * 0).
     */
    private fun vector2New(a: Varargs): Varargs {
        val x = a.arg(1).optNum(0f)
        val y = a.arg(2).optNum(0f)
        return wrap(Vector2(x, y))
    }

    // ─── Vector3int16 ────────────────────────────────────────

    fun installVector3int16(lib: LuaTable) {
        lib.set("new", fnv(::vector3int16New))
    }

    private fun vector3int16New(a: Varargs): Varargs {
        // Each component goes through optint with a default of 0, so an omitted trailing argument
        // such as z in Vector3int16.new(1, 2) becomes 0.
        val x = a.arg(1).optint(0)
        val y = a.arg(2).optint(0)
        val z = a.arg(3).optint(0)
        return wrap(Vector3int16(x, y, z))
    }

    // ─── Content ─────────────────────────────────────────────
    // Lua model: Content is represented as a plain string URI.
    // Content.fromUri("rbxasset://sounds/impact.mp3") -> that string.

    fun installContent(lib: LuaTable) {
        // none is the empty string, which keeps it consistent with representing every Content
        // value as a plain string.
        lib.set("none", LuaValue.valueOf(""))
        lib.set("fromUri", fn1 { LuaValue.valueOf(it.optjstring("")) })
        lib.set("fromAssetId", fn1 { LuaValue.valueOf("rbxassetid://" + it.optlong(0)) })
        // The argument is returned unchanged whatever its Lua type, so no conversion or type check
        // happens here.
        lib.set("fromObject", fn1 { it })  // passthrough
    }

    // ─── CFrame ──────────────────────────────────────────────

    fun installCFrame(lib: LuaTable) {
        lib.set("new", fnv(::cframeNew))
        // Aliases share one function object
        val angles = fnv(::cframeAngles)
        lib.set("Angles", angles)
        lib.set("fromEulerAnglesXYZ", angles)
        val orient = fnv(::cframeFromOrientation)
        lib.set("fromOrientation", orient)
        lib.set("fromEulerAnglesYXZ", orient)
        // fromEulerAngles is registered as its own function, but cframeFromEulerAngles calls the
        // same CFrame.angles as Angles.
        lib.set("fromEulerAngles", fnv(::cframeFromEulerAngles))
        lib.set("lookAt", fnv(::cframeLookAt))
        lib.set("lookAlong", fnv(::cframeLookAlong))
        lib.set("fromAxisAngle", fnv(::cframeFromAxisAngle))
        lib.set("fromMatrix", fnv(::cframeFromMatrix))
        // identity holds one wrapped value created at install time, so every read of
        // CFrame.identity returns that same value.
        lib.set("identity", wrap(CFrame.IDENTITY))
    }

    private fun cframeNew(a: Varargs): Varargs {
        // The constructor form is chosen by argument count alone. Counts 4, 5, 6 and 8 to 11 match
        // no branch and reach the error, e.g. five arguments give "Invalid number of arguments:
        // 5".
        val n = a.narg()
        return when {
            n == 0 -> wrap(CFrame.IDENTITY)
            // A single argument must be a Vector3 and produces a pure translation built with
            // CFrame.at.
            n == 1 -> {
                val v = a.arg(1)
                val pos = (if (v.isuserdata()) v.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v)}")
                wrap(CFrame.at(pos))
            }
            // Two arguments are treated as eye and target only when the first is userdata. Two
            // numbers skip this branch and, because n == 2, end in the argument-count error.
            n == 2 && a.arg(1).isuserdata() -> {
                val v1 = a.arg(1)
                val eye = (if (v1.isuserdata()) v1.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v1)}")
                val v2 = a.arg(2)
                val target = (if (v2.isuserdata()) v2.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v2)}")
                wrap(CFrame.lookAt(eye, target))
            }
            n == 3 -> {
                val x = a.arg(1).num(); val y = a.arg(2).num(); val z = a.arg(3).num()
                wrap(CFrame(x, y, z))
            }
            n == 7 -> { // Vector3 position + 4 quaternion components: x, y, z, w
                // The position is built from the first three numbers as separate arguments, and
                // the remaining four are passed on as quaternion components.
                val pos = Vector3(a.arg(1).num(), a.arg(2).num(), a.arg(3).num())
                val qx = a.arg(4).num(); val qy = a.arg(5).num(); val qz = a.arg(6).num(); val qw = a.arg(7).num()
                wrap(CFrame.fromQuaternion(pos, qx, qy, qz, qw))
            }
            // Arguments beyond the twelfth are ignored. The order is the position, followed by the
            // rotation matrix row by row from r00 to r22.
            n >= 12 -> {
                val x = a.arg(1).num(); val y = a.arg(2).num(); val z = a.arg(3).num()
                val r00 = a.arg(4).num(); val r01 = a.arg(5).num(); val r02 = a.arg(6).num()
                val r10 = a.arg(7).num(); val r11 = a.arg(8).num(); val r12 = a.arg(9).num()
                val r20 = a.arg(10).num(); val r21 = a.arg(11).num(); val r22 = a.arg(12).num()
                wrap(CFrame(x, y, z, r00, r01, r02, r10, r11, r12, r20, r21, r22))
            }
            else -> throw LuaError("Invalid number of arguments: $n")
        }
    }

    private fun cframeAngles(a: Varargs): Varargs {
        // Each angle is optional and defaults to 0, so Angles(1) rotates only about the first
        // axis.
        val rx = a.arg(1).optNum(0f); val ry = a.arg(2).optNum(0f); val rz = a.arg(3).optNum(0f)
        return wrap(CFrame.angles(rx, ry, rz))
    }

    /**
     * Create a CFrame from orientation angles; missing angles default to 0.
     */
    private fun cframeFromOrientation(a: Varargs): Varargs {
        val rx = a.arg(1).optNum(0f)
        val ry = a.arg(2).optNum(0f)
        val rz = a.arg(3).optNum(0f)
        return wrap(CFrame.fromOrientation(rx, ry, rz))
    }

    /**
     * Same as CFrame.Angles(rx, ry, rz).
     */
    private fun cframeFromEulerAngles(a: Varargs): Varargs {
        val rx = a.arg(1).optNum(0f)
        val ry = a.arg(2).optNum(0f)
        val rz = a.arg(3).optNum(0f)
        return wrap(CFrame.angles(rx, ry, rz))
    }

    /**
     * Create a CFrame at `eye` oriented toward `target`; `up` defaults to Vector3.Y.
     */
    private fun cframeLookAt(a: Varargs): Varargs {
        val eyeArg = a.arg(1)
        val eye = (if (eyeArg.isuserdata()) eyeArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(eyeArg)}")
        val targetArg = a.arg(2)
        val target = (if (targetArg.isuserdata()) targetArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(targetArg)}")
        val upArg = a.arg(3)
        // Any third argument that is not a Vector3 falls back to Vector3.Y without an error,
        // whether it is nil or a number.
        val up = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3 ?: Vector3.Y
        return wrap(CFrame.lookAt(eye, target, up))
    }

    private fun cframeLookAlong(a: Varargs): Varargs {
        val posArg = a.arg(1)
        val pos = (if (posArg.isuserdata()) posArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(posArg)}")
        val dirArg = a.arg(2)
        val dir = (if (dirArg.isuserdata()) dirArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(dirArg)}")
        // The direction becomes a look target one step along dir from pos. For example, pos (0, 0,
        // 0) with dir (0, 0, -1) looks at (0, 0, -1).
        val target = pos + dir
        val upArg = a.arg(3)
        val up = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3 ?: Vector3.Y
        return wrap(CFrame.lookAt(pos, target, up))
    }

    private fun cframeFromAxisAngle(a: Varargs): Varargs {
        val axisArg = a.arg(1)
        val axis = (if (axisArg.isuserdata()) axisArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(axisArg)}")
        // The angle is required through num, so unlike the orientation constructors it has no
        // default of 0.
        val angle = a.arg(2).num()
        return wrap(CFrame.fromAxisAngle(axis, angle))
    }

    /**
     * Build a CFrame from a position and three axis vectors; when the fourth
     * argument is not a Vector3, the last axis is the unit cross product of
     * the other two.
     */
    private fun cframeFromMatrix(a: Varargs): Varargs {
        val posArg = a.arg(1)
        val pos   = (if (posArg.isuserdata()) posArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(posArg)}")
        val rightArg = a.arg(2)
        val right = (if (rightArg.isuserdata()) rightArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(rightArg)}")
        val upArg = a.arg(3)
        val up    = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(upArg)}")
        val backArg = a.arg(4)
        // With right (1, 0, 0) and up (0, 1, 0), a missing back becomes the normalised cross
        // product (0, 0, 1).
        val back  = (if (backArg.isuserdata()) backArg.touserdata() else null) as? Vector3
            ?: right.cross(up).unit
        return wrap(CFrame.fromColumns(pos, right, up, back))
    }

    // ─── Color3 ──────────────────────────────────────────────

    fun installColor3(lib: LuaTable) {
        // new, fromRGB, fromHSV and toHSV are registered as vararg functions. fromHex is
        // wrapped with fn1 and receives one argument.
        lib.set("new", fnv(::color3New))
        lib.set("fromRGB", fnv(::color3FromRgb))
        lib.set("fromHSV", fnv(::color3FromHsv))
        lib.set("fromHex", fn1(::color3FromHex))
        lib.set("toHSV", fnv(::toHsvVarargs))
    }


    /*
     * Builds the Lua-side constructors for engine value types. Each xxxLib function fills a library
     * table with "new" and related entries, each bound through fnv to a private constructor that reads
     * positional Varargs and returns its value through wrap. Numbers are read with optNum or optint
     * and their defaults; object arguments are checked with isuserdata and cast from touserdata to the
     * expected model type. A failed cast either throws a LuaError naming the actual type from typeOf,
     * or falls back to a default such as Vector3.ZERO, depending on the constructor. No state is kept
     * between calls, and each call builds a fresh value.
     */
    /**
     * Missing channels default to 0f, so Color3.new(1) gives (1, 0, 0).
     */
    private fun color3New(a: Varargs): LuaValue {
        val r = a.arg(1).optNum(0f)
        val g = a.arg(2).optNum(0f)
        val b = a.arg(3).optNum(0f)
        return wrap(Color3(r, g, b))
    }

    /**
     * Each channel defaults to 0 when it is absent or nil.
     */
    private fun color3FromRgb(a: Varargs): LuaValue = wrap(
        Color3.fromRGB(a.arg(1).optint(0), a.arg(2).optint(0), a.arg(3).optint(0)),
    )

    /**
     * Unlike new and fromRGB, all three arguments are required and are read with num, with no
     * defaults.
     */
    private fun color3FromHsv(a: Varargs): LuaValue = wrap(
        Color3.fromHSV(
            a.arg(1).num(), a.arg(2).num(), a.arg(3).num(),
        ),
    )

    private fun color3FromHex(a: LuaValue): LuaValue {
        val hex = a.tojstring()
        // A string that Color3.fromHex cannot parse comes back as null and becomes a Lua error
        // instead of a default color.
        return wrap(Color3.fromHex(hex) ?: throw LuaError("Unable to convert characters to hex value"))
    }

    // ---- BrickColor ----------------------------------------------------

    private fun brickColorLib(lib: LuaTable) {
        lib.set("new", fnv { a -> brickColorNew(a) })
        lib.set("random", fnv { brickColorRandom(it) })
        // "random" and "Random" are bound to separate functions that behave the same way, each
        // picking from BrickColors.all at random.
        lib.set("Random", fnv { brickColorRandomCtor(it) })
        // Each named constant becomes a function rather than a value, so White() returns a new
        // BrickColorV with its fixed id on every call; every loop iteration's id is captured by
        // its own closure.
        for ((name, id) in mapOf(
            "White" to 1, "Black" to 26, "Red" to 21, "Blue" to 23, "Green" to 28,
            "Yellow" to 24, "Gray" to 194, "DarkGray" to 199,
        )) {
            lib.set(name, fnv { brickColorConstant(id, it) })
        }
    }

    /**
     * Branch order matters. Three or more leading numbers are treated as RGB and matched with
     * BrickColors.closest, so new(1, 0, 0) finds the nearest color, while a lone number is taken
     * as an id, so new(21) gives id 21. Names that byName does not find, and argument types that
     * match no branch, fall back to id 194.
     */
    private fun brickColorNew(a: Varargs): LuaValue = when {
        a.arg(1).isnumber() && a.narg() >= 3 ->
            wrap(BrickColorV(BrickColors.closest(Color3(a.arg(1).num(), a.arg(2).num(), a.arg(3).num()))))
        a.arg(1).isnumber() -> wrap(BrickColorV(a.arg(1).toint()))
        a.arg(1).isstring() -> wrap(BrickColorV(BrickColors.byName(a.arg(1).tojstring()) ?: 194))
        // Userdata that is not a Color3 throws instead of falling back to the default id.
        a.arg(1).isuserdata() -> {
            val x = a.arg(1)
            val c = (if (x.isuserdata()) x.touserdata() else null) as? Color3
                ?: throw LuaError("Color3 expected, got ${typeOf(x)}")
            wrap(BrickColorV(BrickColors.closest(c)))
        }
        else -> wrap(BrickColorV(194))
    }

    private fun brickColorRandom(@Suppress("UNUSED_PARAMETER") a: Varargs): LuaValue =
        wrap(BrickColorV(BrickColors.all.random()))

    private fun brickColorRandomCtor(@Suppress("UNUSED_PARAMETER") a: Varargs): LuaValue =
        wrap(BrickColorV(BrickColors.all.random()))

    private fun brickColorConstant(id: Int, @Suppress("UNUSED_PARAMETER") a: Varargs): LuaValue =
        wrap(BrickColorV(id))

    private fun uDimLib(lib: LuaTable) {
        lib.set("new", fnv { uDimNew(it) })
    }

    /**
     * Scale defaults to 0f and offset to 0.
     */
    private fun uDimNew(a: Varargs): LuaValue =
        wrap(UDim(a.arg(1).optNum(0f), a.arg(2).optint(0)))

    private fun uDim2Lib(lib: LuaTable) {
        lib.set("new", fnv { uDim2New(it) })
        lib.set("fromScale", fnv { uDim2FromScale(it) })
        lib.set("fromOffset", fnv { uDim2FromOffset(it) })
    }

    /**
     * There are two call forms. When the first argument is userdata, both arguments must be UDim
     * and their scale and offset pairs are copied. Otherwise four numbers are read as scaleX,
     * offsetX, scaleY and offsetY.
     */
    private fun uDim2New(a: Varargs): LuaValue = if (a.arg(1).isuserdata()) {
        val first = a.arg(1)
        val x = (if (first.isuserdata()) first.touserdata() else null) as? UDim
            ?: throw LuaError("UDim expected, got ${typeOf(first)}")
        val second = a.arg(2)
        val y = (if (second.isuserdata()) second.touserdata() else null) as? UDim
            ?: throw LuaError("UDim expected, got ${typeOf(second)}")
        wrap(UDim2(x.scale, x.offset, y.scale, y.offset))
    } else {
        // Offsets are read as floats and truncated by toInt, so 10.7 becomes 10 and -2.5 becomes
        // -2.
        wrap(
            UDim2(
                a.arg(1).optNum(0f), a.arg(2).optNum(0f).toInt(),
                a.arg(3).optNum(0f), a.arg(4).optNum(0f).toInt(),
            ),
        )
    }

    /**
     * Offsets stay at 0 and only the two scales are taken from the arguments.
     */
    private fun uDim2FromScale(a: Varargs): LuaValue =
        wrap(UDim2(a.arg(1).optNum(0f), 0, a.arg(2).optNum(0f), 0))

    /**
     * Scales stay at 0f, and the offsets are truncated in the same way as in uDim2New.
     */
    private fun uDim2FromOffset(a: Varargs): LuaValue =
        wrap(UDim2(0f, a.arg(1).optNum(0f).toInt(), 0f, a.arg(2).optNum(0f).toInt()))

    // ---- TweenInfo -----------------------------------------------------

    private fun tweenInfoLib(lib: LuaTable) {
        lib.set("new", fnv { tweenInfoNew(it) })
    }

    private fun tweenInfoNew(a: Varargs): LuaValue {
        // The arguments map by position to time, style, direction, repeat count, reverses and
        // delay, and time defaults to 1f.
        val time = a.arg(1).optNum(1f)
        // Easing style and direction default to enum values 3 and 1
        val styleArg = a.arg(2)
        // Only EnumItemV userdata is accepted here, so a number or string passed as the style is
        // ignored and the default is used.
        val easingStyle = ((if (styleArg.isuserdata()) styleArg.touserdata() else null) as? EnumItemV)?.value
            ?: 3
        val dirArg = a.arg(3)
        val easingDir = ((if (dirArg.isuserdata()) dirArg.touserdata() else null) as? EnumItemV)?.value
            ?: 1
        val repeat = a.arg(4).optint(0)
        val reverses = a.arg(5).optboolean(false)
        val delay = a.arg(6).optNum(0f)
        return wrap(TweenInfoV(time, easingStyle, easingDir, repeat, reverses, delay))
    }

    // ---- Ray, Region3, Region3int16, NumberRange -----------------------

    private fun rayLib(lib: LuaTable) {
        lib.set("new", fnv { rayNew(it) })
    }

    /**
     * Both origin and direction must be Vector3 userdata; unlike region3New, there is no fallback.
     */
    private fun rayNew(a: Varargs): LuaValue {
        val first = a.arg(1)
        val o = (if (first.isuserdata()) first.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(first)}")
        val second = a.arg(2)
        val d = (if (second.isuserdata()) second.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(second)}")
        return wrap(Ray(o, d))
    }

    private fun region3Lib(lib: LuaTable) {
        lib.set("new", fnv { region3New(it) })
    }

    private fun region3New(a: Varargs): LuaValue {
        val first = a.arg(1)
        // A missing or non-Vector3 corner silently becomes Vector3.ZERO.
        val lo = ((if (first.isuserdata()) first.touserdata() else null) as? Vector3) ?: Vector3.ZERO
        val second = a.arg(2)
        val hi = ((if (second.isuserdata()) second.touserdata() else null) as? Vector3) ?: Vector3.ZERO
        // Region3V receives lo.min(hi) and lo.max(hi) rather than the raw corners, so the order in
        // which the two corners are passed does not decide which one is treated as the minimum.
        val min = lo.min(hi)
        val max = lo.max(hi)
        return wrap(Region3V(min, max))
    }

    private fun region3int16Lib(lib: LuaTable) {
        lib.set("new", fnv { region3int16New(it) })
    }

    private fun region3int16New(a: Varargs): LuaValue {
        val first = a.arg(1)
        val lo = ((if (first.isuserdata()) first.touserdata() else null) as? Vector3int16) ?: Vector3int16(0, 0, 0)
        val second = a.arg(2)
        val hi = ((if (second.isuserdata()) second.touserdata() else null) as? Vector3int16) ?: Vector3int16(0, 0, 0)
        // Unlike region3New, the corners are passed in the order given, without min and max
        // sorting.
        return wrap(Region3int16V(lo, hi))
    }

    private fun numberRangeLib(lib: LuaTable) {
        lib.set("new", fnv { numberRangeNew(it) })
    }

    private fun numberRangeNew(a: Varargs): LuaValue {
        val mn = a.arg(1).num()
        // The maximum defaults to the minimum, so NumberRange.new(5) gives the range 5 to 5.
        val mx = a.arg(2).optNum(mn)
        return wrap(NumberRange(mn, mx))
    }

    /**
     * Exposes newNumberKey as "new" on the given table (the NumberSequenceKeypoint library).
     */
    private fun ctorLib(lib: LuaTable) {
        lib.set("new", fnv { newNumberKey(it) })
    }

    /*
     * Builds the Lua-side constructors for several value types. Each register function stores one or
     * more functions on a given library table, and those functions read their Varargs, check or
     * default each argument, and return a Kotlin model object through wrap. The object also exposes
     * pure helpers: ease maps a style code, a direction and progress to an eased fraction, and
     * lerpValue blends two values of the same kind.
     */
    // Lua library registrations for the Roblox-style value types (NumberKey, ColorKey,
    // sequences, Random, Rect, PhysicalProps, Font), the easing and interpolation helpers,
    // and absf.
    /**
     * Time and value are required numbers; the third argument defaults to 0f when it is absent.
     */
    private fun newNumberKey(a: Varargs) = wrap(NumberKey(a.arg(1).num(), a.arg(2).num(), a.arg(3).optNum(0f)))

    private fun registerColorKeyLib(lib: LuaTable) { lib["new"] = fnv(::newColorKey) }
    /**
     * The second argument must be Color3 userdata. Any other value, including a table, raises a
     * LuaError that names its type. The third keypoint field is always 0f here.
     */
    private fun newColorKey(a: Varargs): Varargs {
        val t = a.arg(1).num()
        val v = a.arg(2)
        val c = (if (v.isuserdata()) v.touserdata() else null) as? Color3
            ?: throw LuaError("Color3 expected, got ${typeOf(v)}")
        return wrap(ColorKey(t, c, 0f))
    }

    private fun registerNumberSequenceLib(lib: LuaTable) { lib["new"] = fnv(::newNumberSequence) }
    /**
     * Accepts three call shapes: a table of NumberKey userdata, two numbers, or one number. For
     * example, NumberSequence.new(2, 5) yields the keys (0, 2) and (1, 5).
     */
    private fun newNumberSequence(a: Varargs): Varargs {
        val p1 = a.arg(1)
        return if (p1.istable()) {
            // Entries are read from index 1 to length(), so an empty table gives an empty
            // sequence. One non-keypoint entry aborts the whole construction.
            wrap(NumberSequence((1..p1.length()).map {
                val v = p1.get(it)
                (if (v.isuserdata()) v.touserdata() else null) as? NumberKey
                    ?: throw LuaError("NumberSequenceKeypoint expected, got ${typeOf(v)}")
            }))
        } else if (a.narg() >= 2) {
            wrap(NumberSequence(listOf(NumberKey(0f, p1.num(), 0f), NumberKey(1f, a.arg(2).num(), 0f))))
        } else {
            // NumberSequence.new(value) — a single scalar becomes a
            // constant sequence, like Color3 sequences below
            wrap(NumberSequence(listOf(NumberKey(0f, p1.num(), 0f), NumberKey(1f, p1.num(), 0f))))
        }
    }

    private fun registerColorSequenceLib(lib: LuaTable) { lib["new"] = fnv(::newColorSequence) }
    /**
     * Mirrors newNumberSequence, except that every endpoint must be Color3 userdata. The first
     * argument is checked before the second.
     */
    private fun newColorSequence(a: Varargs): Varargs {
        val p1 = a.arg(1)
        return if (p1.istable()) {
            wrap(ColorSequence((1..p1.length()).map {
                val v = p1.get(it)
                (if (v.isuserdata()) v.touserdata() else null) as? ColorKey
                    ?: throw LuaError("ColorSequenceKeypoint expected, got ${typeOf(v)}")
            }))
        } else if (a.narg() >= 2) {
            val c0 = (if (p1.isuserdata()) p1.touserdata() else null) as? Color3
                ?: throw LuaError("Color3 expected, got ${typeOf(p1)}")
            val key0 = ColorKey(0f, c0, 0f)
            val p2 = a.arg(2)
            val c1 = (if (p2.isuserdata()) p2.touserdata() else null) as? Color3
                ?: throw LuaError("Color3 expected, got ${typeOf(p2)}")
            wrap(ColorSequence(listOf(
                key0,
                ColorKey(1f, c1, 0f),
            )))
        } else {
            // ColorSequence.new(color) — a single color is a constant sequence
            val c = (if (p1.isuserdata()) p1.touserdata() else null) as? Color3
                ?: throw LuaError("Color3 expected, got ${typeOf(p1)}")
            wrap(ColorSequence(listOf(ColorKey(0f, c, 0f), ColorKey(1f, c, 0f))))
        }
    }

    private fun registerRandomLib(lib: LuaTable) { lib["new"] = fnv(::newRandom) }
    /**
     * A nil seed takes System.nanoTime(), so unseeded generators get seeds from the clock.
     * Otherwise the first argument is converted with tolong.
     */
    private fun newRandom(a: Varargs): Varargs =
        wrap(RandomV(if (a.arg(1).isnil()) System.nanoTime() else a.arg(1).tolong()))

    private fun registerRectLib(lib: LuaTable) { lib["new"] = fnv(::newRect) }
    /**
     * Each missing argument defaults to 0, so Rect.new() gives an all-zero rect.
     */
    private fun newRect(a: Varargs): Varargs =
        wrap(Rect(a.arg(1).optNum(0f), a.arg(2).optNum(0f), a.arg(3).optNum(0f), a.arg(4).optNum(0f)))

    private fun registerPhysicalPropsLib(lib: LuaTable) { lib["new"] = fnv(::newPhysicalProps) }
    /**
     * Any userdata first argument yields PhysicalProps(0) and the remaining arguments are
     * ignored. Otherwise the custom form uses 0.7, 0.3, 0.5, 1 and 1 for the missing arguments.
     */
    private fun newPhysicalProps(a: Varargs): Varargs =
        if (a.arg(1).isuserdata()) wrap(PhysicalProps(0))
        else wrap(PhysicalProps(1, a.arg(1).optNum(0.7f), a.arg(2).optNum(0.3f), a.arg(3).optNum(0.5f), a.arg(4).optNum(1f), a.arg(5).optNum(1f)))

    private fun registerFontLib(lib: LuaTable) {
        lib["new"] = fnv(::newFont)
        lib["fromEnum"] = fnv(::fontFromEnum)
        lib["fromName"] = fnv(::fontFromName)
    }

    /**
     * Weight and style come from EnumItemV.value only when the argument is that userdata. Any
     * other value falls back to 400 and 0. The family string is used exactly as passed.
     */
    private fun newFont(a: Varargs): Varargs {
        val family = a.arg(1).tojstring()
        val w = a.arg(2)
        val weight = ((if (w.isuserdata()) w.touserdata() else null) as? EnumItemV)?.value ?: 400
        val s = a.arg(3)
        val style = ((if (s.isuserdata()) s.touserdata() else null) as? EnumItemV)?.value ?: 0
        return wrap(FontValue(family, weight, style, ""))
    }

    private fun fontFromEnum(a: Varargs): Varargs {
        val v = a.arg(1)
        // A nil or non-EnumItemV argument falls back to the SourceSansPro family path.
        val e = (if (v.isuserdata()) v.touserdata() else null) as? EnumItemV
        return wrap(FontValue("rbxasset://fonts/families/${e?.name ?: "SourceSansPro"}.json", 400, 0, ""))
    }

    private fun fontFromName(a: Varargs): Varargs =
        wrap(FontValue("rbxasset://fonts/families/${a.arg(1).tojstring()}.json", 400, 0, ""))

    // =========================================================
    // Easing — enum codes
    // =========================================================
    // 0 Linear,1 Sine,2 Back,3 Quad,4 Quart,5 Quint,6 Bounce,7 Elastic,8 Exp,9 Circular,10 Cubic
    fun ease(style: Int, dir: Int, t0: Float): Float {
        // Clamping stops out-of-range progress from extrapolating. Direction 0 is In, 1 is Out
        // (the In curve mirrored), and any other value is InOut. For example, Quad Out at t=0.25
        // gives 1-0.75²=0.4375.
        val t = t0.coerceIn(0f, 1f)
        // Runs the In curve over each half at double speed and halves its output. For example,
        // Quad at t=0.75 gives 1-f(0.5)/2=0.875.
        fun inOut(f: (Float) -> Float): Float =
            if (t < 0.5f) f(t * 2f) / 2f else 1f - f((1f - t) * 2f) / 2f
        val inFn = { x: Float -> easeIn(style, x) }
        return when (dir) {
            0 -> inFn(t)
            1 -> 1f - inFn(1f - t)
            else -> inOut(inFn)
        }
    }

    /**
     * Returns the In curve for x in 0..1. Unknown style codes fall back to quadratic.
     */
    private fun easeIn(style: Int, x: Float): Float {
        return when (style) {
            0 -> x
            1 -> 1f - cos(x * Math.PI.toFloat() / 2f)
            // Back dips below zero before it rises. At x=0.5 it gives
            // 0.25*(1.35079-1.70158)≈-0.088.
            2 -> { val c = 1.70158f; x * x * ((c + 1f) * x - c) }
            3 -> x * x
            4 -> x * x * x * x
            5 -> x * x * x * x * x
            // Bounce In comes from bounceOut by reflecting both axes.
            6 -> 1f - bounceOut(1f - x)
            7 -> {
                // Both endpoints are returned directly, so the curve starts exactly at 0 and ends
                // exactly at 1.
                if (x == 0f || x == 1f) x else
                    -(2.0.pow(x * 10.0 - 10.0).toFloat()) * sin((10f * x - 10.75f) * (2f * Math.PI.toFloat() / 3f))
            }
            // 2^(10x-10) is 2^-10 rather than 0 at x=0, so zero is special-cased. At x=1 the
            // formula gives 1.
            8 -> if (x == 0f) 0f else 2.0.pow(x * 10.0 - 10.0).toFloat()
            9 -> 1f - sqrt(1f - x * x)
            10 -> x * x * x
            else -> x * x
        }
    }

    /**
     * Uses four parabolic arcs split at 1/2.75, 2/2.75 and 2.5/2.75. Each later arc is a smaller
     * bounce offset by 0.75, 0.9375 or 0.984375. At x=1, u≈0.04545, and 7.5625u²+0.984375=1.
     */
    private fun bounceOut(x: Float): Float {
        val n1 = 7.5625f; val d1 = 2.75f
        return when {
            x < 1f / d1 -> n1 * x * x
            x < 2f / d1 -> { val u = x - 1.5f / d1; n1 * u * u + 0.75f }
            x < 2.5 / d1 -> { val u = x - 2.25f / d1; n1 * u * u + 0.9375f }
            else -> { val u = x - 2.625f / d1; n1 * u * u + 0.984375f }
        }
    }

    // ---- value lerping ----
    fun lerpValue(a: Any?, b: Any?, t: Float): Any? {
        fun f(x: Any?) = (x as Number).toFloat()
        // The branches are keyed on the runtime type of a, so the result keeps a's type. An Int
        // blend from 1 to 4 at t=0.5 is 2.5, truncated to 2. Mismatched or unsupported pairs snap
        // to b once t>=1 and otherwise keep a.
        return when {
            a is Float && b is Number -> a + (f(b) - a) * t
            a is Double && b is Number -> a + (b.toDouble() - a) * t
            a is Int && b is Number -> (a.toDouble() + (b.toDouble() - a.toDouble()) * t).toInt()
            a is Long && b is Number -> (a.toDouble() + (b.toDouble() - a.toDouble()) * t).toLong()
            a is Vector3 && b is Vector3 -> a.lerp(b, t)
            a is Vector2 && b is Vector2 -> a.lerp(b, t)
            a is com.obrirel.mobilestudiotest.model.CFrame && b is com.obrirel.mobilestudiotest.model.CFrame -> a.lerp(b, t)
            a is com.obrirel.mobilestudiotest.model.Color3 && b is com.obrirel.mobilestudiotest.model.Color3 -> a.lerp(b, t)
            a is UDim2 && b is UDim2 -> a.lerp(b, t)
            // The scale is blended as a float, while the offset is truncated with toInt.
            a is UDim && b is UDim -> UDim(a.scale + (b.scale - a.scale) * t, (a.offset + (b.offset - a.offset) * t).toInt())
            // Any remaining pair of Number types, such as Short, is blended as a Double.
            a is Number && b is Number -> a.toDouble() + (b.toDouble() - a.toDouble()) * t
            t >= 1f -> b
            else -> a
        }
    }

    /**
     * Exposes a Float-only absolute value for callers of this object.
     */
    fun absf(x: Float) = abs(x)
}

/*
 * Adapters that wrap Kotlin lambdas as luaj one-argument, two-argument and variable-argument
 * functions, plus readers that turn Lua values into floats or unwrap userdata as an expected
 * Kotlin type.
 */

/** Small helpers for building Lua functions and reading Lua values. */

fun fn1(f: (LuaValue) -> LuaValue): OneArgFunction = object : OneArgFunction() {
    override fun call(a: LuaValue): LuaValue = f(a)
}

fun fn2(f: (LuaValue, LuaValue) -> LuaValue): TwoArgFunction = object : TwoArgFunction() {
    override fun call(a: LuaValue, b: LuaValue): LuaValue = f(a, b)
}

fun fnv(f: (Varargs) -> Varargs): VarArgFunction = object : VarArgFunction() {
    override fun invoke(args: Varargs): Varargs = f(args)
}

fun LuaValue.num(): Float = checkdouble().toFloat()
/**
 * Only nil takes the default, so false or any other non-number still goes through checkdouble and
 * raises.
 */
fun LuaValue.optNum(d: Float): Float = if (isnil()) d else checkdouble().toFloat()

/**
 * A value that is not userdata raises a LuaError naming the expected kind and the actual type.
 */
inline fun <reified T> LuaValue.ud(what: String): T =
    (if (isuserdata()) touserdata() else null) as T?
        ?: throw LuaError("$what expected, got ${LuaTypes.typeOf(this)}")

inline fun <reified T> LuaValue.udOrNull(): T? =
    (if (isuserdata()) touserdata() else null) as T?
