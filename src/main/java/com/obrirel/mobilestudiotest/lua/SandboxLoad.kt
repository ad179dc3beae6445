/*
 * Normalises a load call. A reader function is drained into one string, and bytecode is refused
 * with a nil-plus-message result in the same form as load's own failures. Text chunks are
 * forwarded with the mode forced to text.
 */
package com.obrirel.mobilestudiotest.lua

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

/** A size-bounded, text-only `load` — see [LuaSandbox]. Rejects bytecode outright.
 * [realLoad] is the interpreter's real `load`, captured before [LuaSandbox.lockDown]
 * overwrote the global. */
internal class SandboxLoad(private val realLoad: LuaValue) : VarArgFunction() {
    override fun invoke(a: Varargs): Varargs {
        var chunk = a.arg1()
        if (chunk.isfunction()) {                  // bound the multi-call reader protocol too
            val sb = StringBuilder(); var i = 0
            // At most 100,000 reader calls are made. An empty string or nil ends reading early,
            // and reaching the cap compiles what was read so far.
            while (i++ < 100_000) {
                val piece = chunk.call(); if (piece.isnil() || (piece.isstring() && piece.tojstring().isEmpty())) break
                sb.append(piece.checkjstring())
                if (sb.length > 50_000_000) return varargsOf(NIL, valueOf("chunk too large"))
            }
            chunk = valueOf(sb.toString())
        }
        if (LuaSandbox.isBytecode(chunk))
            return varargsOf(NIL, valueOf("bytecode is not allowed"))
        // pass on the caller's chunkname and env, but always in text mode
        return realLoad.invoke(varargsOf(arrayOf(chunk, a.arg(2), valueOf("t"), a.arg(4))))
    }
}
