/*
 * Converts Lua values to JSON text by mapping them recursively onto org.json objects, and parses
 * JSON text back into Lua values. Encoding counts a table's keys with next() and compares the
 * count with the table's length to choose array or object form. Nesting deeper than 100 aborts,
 * which is also how cyclic tables end. Decoding dispatches on the first character, so bare scalars
 * are accepted as well as objects and arrays.
 */
package com.obrirel.mobilestudiotest.lua

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/**
 * JSON codec for Lua values. Tables that are 1..n are arrays, other non-empty
 * tables are objects with their keys as strings, empty tables are empty arrays.
 * decode() turns JSON into plain Lua values.
 */
internal object Json {
    fun encode(v: LuaValue): String = toJson(v, 0).let { if (it is String) JSONObject.quote(it) else it.toString() }

    private fun toJson(v: LuaValue, depth: Int): Any {
        if (depth > 100) throw LuaError("Cannot convert recursive table to JSON")
        return when {
            v.isnil() -> JSONObject.NULL
            v.isboolean() -> v.toboolean()
            // Integral values below 1e15 become Long, so 3.0 encodes as 3, while 2.5 or 1e16 stay
            // doubles.
            v.type() == LuaValue.TNUMBER -> { val d = v.todouble(); if (d == floor(d) && abs(d) < 1e15) d.toLong() else d }
            v.isstring() -> v.tojstring()
            v.istable() -> {
                val n = v.length(); var count = 0
                var k: LuaValue = LuaValue.NIL
                while (true) { val p = v.next(k); k = p.arg1(); if (k.isnil()) break; count++ }
                // Only a gap-free sequence qualifies as an array: {1,2,x=3} has length 2 but 3
                // keys, so it becomes an object.
                if (n > 0 && n == count) {
                    val a = JSONArray(); for (i in 1..n) a.put(toJson(v.get(i), depth + 1)); a
                } else if (count == 0) {
                    JSONArray()
                } else {
                    val o = JSONObject(); k = LuaValue.NIL
                    while (true) {
                        val p = v.next(k); k = p.arg1(); if (k.isnil()) break
                        // Non-string keys are stringified, so the numeric keys of a sparse table
                        // become "1", "5" and so on.
                        o.put(k.tojstring(), toJson(p.arg(2), depth + 1))
                    }; o
                }
            }
            else -> JSONObject.NULL
        }
    }

    fun decode(rt: LuaRuntime, s: String): LuaValue {
        val t = s.trim()
        val parsed: Any = when {
            t.startsWith("{") -> JSONObject(t)
            t.startsWith("[") -> JSONArray(t)
            t == "null" -> return LuaValue.NIL
            t == "true" -> return LuaValue.TRUE
            t == "false" -> return LuaValue.FALSE
            // Wrapping a bare string in an array lets JSONArray handle its escape sequences.
            t.startsWith("\"") -> return LuaValue.valueOf(JSONArray("[$t]").getString(0))
            t.toDoubleOrNull() != null -> return LuaValue.valueOf(t.toDouble())
            else -> throw LuaError("Can't parse JSON")
        }
        return fromJson(parsed)
    }

    private fun fromJson(o: Any?): LuaValue = when (o) {
        null, JSONObject.NULL -> LuaValue.NIL
        is Boolean -> LuaValue.valueOf(o)
        is Int -> LuaValue.valueOf(o)
        is Number -> LuaValue.valueOf(o.toDouble())
        is String -> LuaValue.valueOf(o)
        is JSONArray -> LuaTable().also { for (i in 0 until o.length()) it.set(i + 1, fromJson(o.opt(i))) }
        is JSONObject -> LuaTable().also { for (k in o.keys()) it.set(k, fromJson(o.opt(k))) }
        else -> LuaValue.valueOf(o.toString())
    }
}
