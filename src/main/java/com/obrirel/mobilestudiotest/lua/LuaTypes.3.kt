/*
 * Exposes CFrame, Vector3 and Color3 model values to Lua scripts run by LuaJ. Each CFrame function
 * pulls its operands out of the Lua arguments with the userdata helper, calls the matching model
 * method and hands the result back through wrap. Angle and component queries instead return
 * several Lua numbers at once as varargs. initCFrameMeta installs the operator functions in a
 * metatable, and color3Index resolves key lookups on a Color3.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.acos
import kotlin.math.sqrt
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

object LuaTypes {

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
        wrap(a.arg(1).userdata<CFrame>("CFrame").lerp(a.arg(2).userdata<CFrame>("CFrame"), num(a.arg(3))))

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
            "ToHex" -> method(::color3ToHex)
            "Lerp", "lerp" -> method(::color3Lerp)
            "ToHSV" -> method(::color3ToHsv)
            else -> null
        }
    }

}
