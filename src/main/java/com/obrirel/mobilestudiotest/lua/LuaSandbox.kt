/*
 * lockDown must run after the standard libraries are installed into the Globals and before script
 * code runs, since it only rewrites entries that are already present. isBytecode is shared with
 * SandboxLoad.
 */
package com.obrirel.mobilestudiotest.lua

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

/**
 * Locks the Lua environment down after the standard libs are loaded: removes
 * `package`/`require`/`luajava`/`io`/`dofile`/`loadfile`/`module`, keeps only
 * `time`/`clock`/`date`/`difftime` of `os`, removes `string.dump`, and replaces
 * `load` with [SandboxLoad], which refuses bytecode and compiles text only.
 */
internal object LuaSandbox {
    private val ESC = LuaString.valueOf("\u001bLua")

    fun lockDown(g: Globals) {
        for (name in listOf("package", "require", "luajava", "io", "dofile", "loadfile", "module")) {
            g.set(name, LuaValue.NIL)
        }
        g.get("os").let { os ->
            val safe = LuaTable()
            // A fresh table replaces os, so entries not listed are gone; if os was absent or not a
            // table, the replacement is empty.
            if (os.istable()) for (k in listOf("time", "clock", "date", "difftime")) safe.set(k, os.get(k))
            g.set("os", safe)
        }
        g.get("string").let { if (it.istable()) it.set("dump", LuaValue.NIL) }
        // string.dump is also reachable as s:dump() on a string value, because strings
        // share one metatable whose __index is the string table. Strip it from the table
        // that all strings share as well.
        LuaString.s_metatable?.get(LuaValue.INDEX)?.let { idx -> if (idx.istable()) idx.set("dump", LuaValue.NIL) }
        // The original load is captured before the global is overwritten, so SandboxLoad can
        // delegate to it.
        val realLoad = g.get("load")
        g.set("load", SandboxLoad(realLoad))
    }

    /** True if `v` is precompiled Lua bytecode (starts with ESC) rather than source. */
    fun isBytecode(v: LuaValue): Boolean {
        if (!v.isstring()) return false
        val s = v.checkstring()
        // The comparison is on the raw bytes of the LuaString, so it does not depend on character
        // encoding.
        if (s.length() >= 1 && s.luaByte(0) == 0x1B) return true
        return s.length() >= ESC.length() && s.substring(0, ESC.length()).raweq(ESC)
    }
}
