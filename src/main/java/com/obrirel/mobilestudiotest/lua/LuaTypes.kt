/*
 * Exposes Kotlin value types to LuaJ scripts as read-only userdata. The initializer registers one
 * metatable per Java class, each holding a "__type" name, an __index that sends string keys to a
 * per-type lookup function, a __newindex that always throws, a __tostring, and optionally
 * arithmetic metamethods. wrap picks that table by the object's exact runtime class, and typeOf
 * reads "__type" back so scripts see names such as "Vector3" instead of "userdata". All
 * registration runs in the object initializer, so it is complete before the first wrap call.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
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
import java.util.HashMap
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaUserdata
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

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
                "x", "X" -> toLuaNumber(v.x)
                "y", "Y" -> toLuaNumber(v.y)
                "z", "Z" -> toLuaNumber(v.z)
                "Magnitude", "magnitude" -> toLuaNumber(v.magnitude)
                "Unit", "unit" -> wrap(v.unit)
                "Lerp", "lerp" -> method { a -> wrap(arg3(a, 1).lerp(arg3(a, 2), num(a.arg(3)))) }
                "Dot" -> method { a -> toLuaNumber(arg3(a, 1).dot(arg3(a, 2))) }
                "Cross" -> method { a -> wrap(arg3(a, 1).cross(arg3(a, 2))) }
                "FuzzyEq" -> method { a ->
                    val eps = optNum(a.arg(3), 1e-5f)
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
                    toLuaNumber(kotlin.math.acos(u.dot(w).coerceIn(-1f, 1f)))
                }
                else -> null
            }
        }, { mt ->
            // a single LuaValue's arg(1) is the value itself
            mt.set(LuaValue.ADD, fn2 { a, b -> wrap(arg3(a, 1) + arg3(b, 1)) })
            // Both operands must be Vector3 here; Vector3 + 5 fails in arg3 with "Vector3
            // expected, got number".
            mt.set(LuaValue.SUB, fn2 { a, b -> wrap(arg3(a, 1) - arg3(b, 1)) })
            mt.set(LuaValue.MUL, fn2 { a, b -> mulMeta(a, b) })
            mt.set(LuaValue.DIV, fn2 { a, b -> divMeta(a, b) })
            mt.set(LuaValue.UNM, fn1 { a -> unmMeta(a) })
        })

        // Types registered without an extra function receive no arithmetic metamethods from this
        // object.
        meta(Vector2::class.java, "Vector2", ::vector2Index, ::vector2Meta)
        meta(CFrame::class.java, "CFrame", ::cframeIndex, ::cframeMeta)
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
        meta(NumberKey::class.java, "NumberSequenceKeypoint", ::numberSequenceKeypointIndex)
        meta(ColorSequence::class.java, "ColorSequence", ::colorSequenceIndex)
        meta(ColorKey::class.java, "ColorSequenceKeypoint", ::colorSequenceKeypointIndex)
        meta(FontValue::class.java, "Font", ::fontIndex)
        meta(Rect::class.java, "Rect", ::rectIndex)
        meta(PhysicalProps::class.java, "PhysicalProperties", ::physicalPropertiesIndex)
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
    private fun toLuaNumber(v: Float): LuaValue = LuaValue.valueOf(v.toDouble())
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
}
