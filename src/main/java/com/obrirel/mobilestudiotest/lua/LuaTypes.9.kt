/*
 * Adapters that wrap Kotlin lambdas as luaj one-argument, two-argument and variable-argument
 * functions, plus readers that turn Lua values into floats or unwrap userdata as an expected
 * Kotlin type.
 */
package com.obrirel.mobilestudiotest.lua

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction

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
