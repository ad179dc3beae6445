/*
 * The Luau-to-Lua translation that the script runner and the script editor's Check button use: translated code runs
 * in plain luaj and prints what the Luau meant; code the translator cannot parse comes back as it was.
 */
package com.obrirel.mobilestudiotest.lua

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.jse.JsePlatform

class LuauTranspilerTest {
    private fun run(luau: String): List<String> {
        val out = ArrayList<String>()
        val g = JsePlatform.standardGlobals()
        g["print"] = object : OneArgFunction() {
            override fun call(a: LuaValue): LuaValue { out += a.tojstring(); return NONE }
        }
        g.load(LuauTranspiler.transpile(luau), "test").call()
        return out
    }

    @Test
    fun luauFeaturesRunAsLua() {
        val printed = run(
            """
            local total: number = 0
            for i = 1, 5 do
                if i % 2 == 0 then continue end
                total += i
            end
            local kind = if total > 5 then "big" else "small"
            print(`{kind} {total}`)
            local squares: Array<number>= {0, 0}
            local n, limit <const>= 0, 3
            repeat
                n += 1
                if n == 2 then continue end
                local sq = n * n
                squares[5 // 2] += sq
            until n >= limit
            print(squares[2])
            """.trimIndent(),
        )
        assertEquals(listOf("big 9", "10"), printed)
    }

    @Test
    fun unparseableSourceComesBackUnchanged() {
        LuauTranspiler.lastFailure = null
        val src = "local x = (1 +\nprint(x"
        assertEquals(src, LuauTranspiler.transpile(src))
        assertNotNull(LuauTranspiler.lastFailure)
    }
}
