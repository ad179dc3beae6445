/*
 * Exposes the Vector2, Vector3 and CFrame model types to LuaJ scripts. The index functions map a
 * property or method name to a Lua value, accepting each capitalisation the code lists, and return
 * null for any other key. The metatable setup installs arithmetic metamethods. Every operand goes
 * through luaTypeName, so a wrong type raises a LuaError that names the expected type instead of
 * failing a Kotlin cast.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

object LuaTypes {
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
        a.isnumber() -> wrap(luaTypeName<Vector3>(b, "Vector3").times(num(a)))
        b.isnumber() -> wrap(luaTypeName<Vector3>(a, "Vector3").times(num(b)))
        else -> wrap(luaTypeName<Vector3>(a, "Vector3").times(
            luaTypeName<Vector3>(b, "Vector3")))
    }

    private fun vector3Div(a: LuaValue, b: LuaValue): LuaValue = when {
        b.isnumber() -> wrap(luaTypeName<Vector3>(a, "Vector3").div(num(b)))
        // A number divided by a vector is worked out per component, so 2 / Vector3(1, 4, 8) gives
        // (2, 0.5, 0.25).
        a.isnumber() -> {
            val v = luaTypeName<Vector3>(b, "Vector3")
            wrap(Vector3(num(a) / v.x, num(a) / v.y, num(a) / v.z))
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
            "Lerp" -> method { a -> wrap(luaTypeName<Vector2>(a.arg(1), "Vector2").lerp(luaTypeName<Vector2>(a.arg(2), "Vector2"), num(a.arg(3)))) }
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
                a.isnumber() -> wrap(luaTypeName<Vector2>(b, "Vector2").times(num(a)))
                b.isnumber() -> wrap(luaTypeName<Vector2>(a, "Vector2").times(num(b)))
                else -> wrap(luaTypeName<Vector2>(a, "Vector2").times(luaTypeName<Vector2>(b, "Vector2")))
            }
        })
        // Only the right operand is read as a number, so there is no number-over-vector or
        // vector-over-vector form, unlike Vector3.
        meta.set(LuaValue.DIV, fn2 { a, b -> wrap(luaTypeName<Vector2>(a, "Vector2").div(num(b))) })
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
            "ToWorldSpace", "toWorldSpace" -> method(::cframeToWorldSpace)
            "ToObjectSpace", "toObjectSpace" -> method(::cframeToObjectSpace)
            "PointToWorldSpace", "pointToWorldSpace" -> method(::cframePointToWorldSpace)
            "PointToObjectSpace", "pointToObjectSpace" -> method(::cframePointToObjectSpace)
            "VectorToWorldSpace", "vectorToWorldSpace" -> method(::cframeVectorToWorldSpace)
            "VectorToObjectSpace", "vectorToObjectSpace" -> method(::cframeVectorToObjectSpace)
            "ToEulerAnglesXYZ", "toEulerAnglesXYZ" -> method(::cframeToEulerAnglesXYZ)
            "ToOrientation", "ToEulerAnglesYXZ", "toEulerAnglesYXZ" -> method(::cframeToEulerAnglesYXZ)
            "GetComponents", "components" -> method(::cframeGetComponents)
            "Orthonormalize" -> method(::cframeOrthonormalize)
            "ToAxisAngle" -> method(::cframeToAxisAngle)
            else -> null
        }
    }
}
