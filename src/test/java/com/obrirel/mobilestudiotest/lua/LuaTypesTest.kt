/*
 * The Lua data types: a script on plain luaj globals with LuaTypes installed builds and combines Vector3, CFrame,
 * Color3, UDim2 and Enum values and reads them back; then the rules they rest on (CFrame space changes, type
 * errors, enum lookups both ways, easing ends) and the noise behind math.noise.
 */
package com.obrirel.mobilestudiotest.lua

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * A plain JVM test with luaj only, without Robolectric or a Studio.
 */
class LuaTypesTest {
    /** Runs [lua] with the types installed; each print call gives one line, its arguments joined by spaces. */
    private fun run(lua: String): List<String> {
        val out = ArrayList<String>()
        // Fresh globals on each call, so scripts in different tests share no state.
        val g = JsePlatform.standardGlobals()
        LuaTypes.install(g)
        // typeof is set after install, so this one reports LuaTypes.typeOf for every value.
        g["typeof"] = fn1 { LuaValue.valueOf(LuaTypes.typeOf(it)) }
        g["print"] = fnv { a: Varargs ->
            out += (1..a.narg()).joinToString(" ") { g["tostring"].call(a.arg(it)).tojstring() }
            LuaValue.NONE
        }
        // The chunk name "test" puts "test:<line> " in front of error messages, which the error
        // test strips with gsub.
        g.load(lua.trimIndent(), "test").call()
        return out
    }

    @Test
    fun scriptsGetTheDataTypes() {
        val printed = run(
            """
            local a, b = Vector3.new(1, 2, 3), Vector3.new(4, 5, 6)
            print(a + b, b - a, 2 * a, a / 2, -a, a:Dot(b), a:Cross(b))
            local cf = CFrame.new(1, 2, 3) * CFrame.Angles(0, math.pi / 2, 0)
            local p = cf * Vector3.new(1, 0, 0)
            print(p, cf:Inverse() * p, (cf * cf:Inverse()).Position)
            local c = Color3.fromRGB(255, 128, 0)
            local h, s, v = c:ToHSV()
            print(c, math.floor(h * 1000 + 0.5), s, v)
            print(select("#", Color3.toHSV(c)), Vector3int16.new(1, 2, 3).Z)
            print(UDim2.new(0, 0, 1, 100):Lerp(UDim2.new(1, 200, 0, 0), 0.5))
            print(Enum.Material.Plastic.Name, Enum.Material.Plastic.Value, Enum.Material.Plastic)
            local keyA
            for _, item in ipairs(Enum.KeyCode:GetEnumItems()) do if item.Name == "A" then keyA = item end end
            print(#Enum.KeyCode:GetEnumItems() > 100, keyA.Value, keyA:IsA("KeyCode"))
            print(typeof(a), typeof(cf), typeof(c), typeof(keyA), typeof(Enum.KeyCode), typeof(5))
            """
        )
        // Worked values: a·b = 4+10+18 = 32, and a×b = (2·6−3·5, 3·4−1·6, 1·5−2·4) = (−3, 6, −3).
        // A quarter turn about Y takes (1,0,0) to (0,0,−1); adding (1,2,3) gives (1,2,2). For
        // (255,128,0), hue is 128/255/6 ≈ 0.0837, which rounds to 84 thousandths. The UDim2
        // halfway point averages each scale and each offset.
        assertEquals(
            listOf(
                "5, 7, 9 3, 3, 3 2, 4, 6 0.5, 1, 1.5 -1, -2, -3 32 -3, 6, -3",
                "1, 2, 2 1, 0, 0 0, 0, 0",
                "255, 128, 0 84 1 1",
                "3 3",
                "{0.5, 100}, {0.5, 50}",
                "Plastic 256 Enum.Material.Plastic",
                "true 97 true",
                "Vector3 CFrame Color3 EnumItem Enum number",
            ),
            printed,
        )
    }

    @Test
    fun cframeSpaceChangesUndoEachOther() {
        val printed = run(
            """
            local function near(x, y) return (x.Position - y.Position).Magnitude < 1e-4
                and (x.LookVector - y.LookVector).Magnitude < 1e-4 and (x.UpVector - y.UpVector).Magnitude < 1e-4 end
            local a = CFrame.new(3, -1, 2) * CFrame.Angles(0.3, 1.1, -0.4)
            local b = CFrame.new(-5, 4, 0) * CFrame.Angles(-0.7, 0.2, 0.9)
            local v = Vector3.new(2, 7, -3)
            print(near(a:ToObjectSpace(b), a:Inverse() * b), near(a:ToWorldSpace(a:ToObjectSpace(b)), b),
                (a:PointToWorldSpace(a:PointToObjectSpace(v)) - v).Magnitude < 1e-4,
                (a:VectorToObjectSpace(v) - a.Rotation:Inverse() * v).Magnitude < 1e-4)
            """
        )
        // Each comparison allows 1e-4, since the space changes go through rotation arithmetic with
        // rounding.
        assertEquals(listOf("true true true true"), printed)
    }

    @Test
    fun wrongTypesAndWritesRaiseLuaErrors() {
        val printed = run(
            """
            local v = Vector3.new(1, 2, 3)
            for _, f in ipairs({
                function() return v + 5 end,
                function() return CFrame.new(1, 2, 3) * 5 end,
                function() return Color3.new(1, 0, 0):Lerp(v, 0.5) end,
                function() v.X = 1 end,
                function() return v.Foo end,
            }) do
                local ok, err = pcall(f)
                print(ok, (tostring(err):gsub("^test:%d+ ", "")))
            end
            """
        )
        // One line per closure, in order. The "test:N " prefix has already been removed, so only
        // the message is compared.
        assertEquals(
            listOf(
                "false Vector3 expected, got number",
                "false invalid argument to CFrame multiplication",
                "false Color3 expected, got Vector3",
                "false X cannot be assigned to",
                "false Foo is not a valid member of Vector3",
            ),
            printed,
        )
    }

    @Test
    fun enumItemsResolveByNameAndByValue() {
        val printed = run(
            """
            print(Enum.Material:FromValue(288).Name, Enum.Material:FromName("Neon").Value, Enum.Material:FromValue(289))
            """
        )
        // 289 is not a Material value, so FromValue returns nil instead of raising.
        assertEquals(listOf("Neon 288 nil"), printed)
    }

    @Test
    fun easingStartsAtZeroAndEndsAtOne() {
        // All 11 styles in all 3 directions must give 0 at t = 0 and 1 at t = 1, within 1e-5.
        for (style in 0..10) for (dir in 0..2) {
            assertEquals(0f, LuaTypes.ease(style, dir, 0f), 1e-5f)
            assertEquals(1f, LuaTypes.ease(style, dir, 1f), 1e-5f)
        }
        // 0.4375 equals 1 − (1 − 0.25)², and 0.875 equals 1 − 2·(1 − 0.75)².
        assertEquals(0.4375f, LuaTypes.ease(3, 1, 0.25f), 1e-6f)
        assertEquals(0.875f, LuaTypes.ease(3, 2, 0.75f), 1e-6f)
    }

    @Test
    fun noiseIsZeroOnTheLatticeAndBoundedBetween() {
        // Integer coordinates are lattice points, where the noise must be exactly 0.
        assertEquals(0.0, Noise.perlin(3.0, -7.0, 12.0), 0.0)
        // The fixed seed makes the 10,000 samples the same on every run.
        val r = java.util.Random(5)
        val values = List(10_000) { Noise.perlin(r.nextDouble() * 50, r.nextDouble() * 50, r.nextDouble() * 50) }
        assertTrue(values.all { it in -1.0..1.0 })
        // With a delta of 0.5, this fails unless max and min differ by more than 0.5, so flat
        // output is caught.
        assertNotEquals(values.min(), values.max(), 0.5)
    }
}
