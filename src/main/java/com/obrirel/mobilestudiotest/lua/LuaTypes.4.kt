/*
 * Exposes Kotlin value types to LuaJ scripts. The index functions turn a field name read on a
 * userdata object into a LuaValue, and return null for any key they don't handle. The meta
 * functions put arithmetic and tostring metamethods on a metatable. The argument helpers unwrap
 * userdata and raise a LuaError that names the actual type when the payload is wrong. Enum items
 * and enum types are built from the Enums registry on each access.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

object LuaTypes {

    // ================= helpers: Color3 =================

    internal fun lerpColor3(a: Varargs): Varargs = wrap(colorArg(a.arg(1)).lerp(colorArg(a.arg(2)), num(a.arg(3))))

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
            "Lerp" -> method { a -> wrap(udim2Arg(a.arg(1)).lerp(udim2Arg(a.arg(2)), num(a.arg(3)))) }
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
}
