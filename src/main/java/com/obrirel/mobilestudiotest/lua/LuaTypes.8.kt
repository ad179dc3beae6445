/*
 * Builds the Lua-side constructors for several value types. Each register function stores one or
 * more functions on a given library table, and those functions read their Varargs, check or
 * default each argument, and return a Kotlin model object through wrap. The object also exposes
 * pure helpers: ease maps a style code, a direction and progress to an eased fraction, and
 * lerpValue blends two values of the same kind.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

// Lua library registrations for the Roblox-style value types (NumberKey, ColorKey,
// sequences, Random, Rect, PhysicalProps, Font), the easing and interpolation helpers,
// and absf.
object LuaTypes {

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
     * Any userdata first argument yields PhysicalProps(false) and the remaining arguments are
     * ignored. Otherwise the custom form uses 0.7, 0.3, 0.5, 1 and 1 for the missing arguments.
     */
    private fun newPhysicalProps(a: Varargs): Varargs =
        if (a.arg(1).isuserdata()) wrap(PhysicalProps(false))
        else wrap(PhysicalProps(true, a.arg(1).optNum(0.7f), a.arg(2).optNum(0.3f), a.arg(3).optNum(0.5f), a.arg(4).optNum(1f), a.arg(5).optNum(1f)))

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
