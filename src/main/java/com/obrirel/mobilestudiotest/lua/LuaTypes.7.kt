/*
 * Builds the Lua-side constructors for engine value types. Each xxxLib function fills a library
 * table with "new" and related entries, each bound through fnv to a private constructor that reads
 * positional Varargs and returns its value through wrap. Numbers are read with optNum or optint
 * and their defaults; object arguments are checked with isuserdata and cast from touserdata to the
 * expected model type. A failed cast either throws a LuaError naming the actual type from typeOf,
 * or falls back to a default such as Vector3.ZERO, depending on the constructor. No state is kept
 * between calls, and each call builds a fresh value.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.BrickColors
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

object LuaTypes {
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

    private fun color3ToHsv(a: LuaValue): LuaValue {
        // Anything other than Color3 userdata, including a number or nil, raises an error that
        // names the actual type.
        val c = (if (a.isuserdata()) a.touserdata() else null) as? Color3
            ?: throw LuaError("Color3 expected, got ${typeOf(a)}")
        val hsv = c.toHSV()
        return LuaValue.varargsOf(
            arrayOf(n(hsv[0]), n(hsv[1]), n(hsv[2])),
        ).arg1()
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
     * Exposes ctorNew as "new" on the given table.
     */
    private fun ctorLib(lib: LuaTable) {
        lib.set("new", fnv { ctorNew(it) })
    }
}
