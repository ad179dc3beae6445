/*
 * Builds the Lua-side constructor tables for Vector2, Vector3int16, Content, CFrame and Color3.
 * Each install function fills a LuaTable supplied by the caller with functions that read Lua
 * arguments, convert them into Kotlin model values and return them wrapped for Lua. Object
 * arguments are accepted only as userdata holding a Vector3; anything else raises a LuaError that
 * names the received type. The install functions only set keys, so calling one again on the same
 * table replaces the earlier entries.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

object LuaTypes {

    // ─── Vector2 ─────────────────────────────────────────────

    fun installVector2(lib: LuaTable) {
        lib.set("new", fnv(::vector2New))
    }

    /**
     * Missing coordinates default to 0, so Vector2.new() gives (0, 0) and Vector2.new(3) gives (3,
     * 0).
     */
    private fun vector2New(a: Varargs): Varargs {
        val x = optNum(a.arg(1), 0f)
        val y = optNum(a.arg(2), 0f)
        return wrap(Vector2(x, y))
    }

    // ─── Vector3int16 ────────────────────────────────────────

    fun installVector3int16(lib: LuaTable) {
        lib.set("new", fnv(::vector3int16New))
    }

    private fun vector3int16New(a: Varargs): Varargs {
        // Each component goes through optint with a default of 0, so an omitted trailing argument
        // such as z in Vector3int16.new(1, 2) becomes 0.
        val x = a.arg(1).optint(0)
        val y = a.arg(2).optint(0)
        val z = a.arg(3).optint(0)
        return wrap(Vector3int16(x, y, z))
    }

    // ─── Content ─────────────────────────────────────────────
    // Lua model: Content is represented as a plain string URI.
    // Content.fromUri("rbxasset://sounds/impact.mp3") -> that string.

    fun installContent(lib: LuaTable) {
        // none is the empty string, which keeps it consistent with representing every Content
        // value as a plain string.
        lib.set("none", LuaValue.valueOf(""))
        lib.set("fromUri", fn1 { LuaValue.valueOf(it.optjstring("")) })
        lib.set("fromAssetId", fn1 { LuaValue.valueOf("rbxassetid://" + it.optlong(0)) })
        // The argument is returned unchanged whatever its Lua type, so no conversion or type check
        // happens here.
        lib.set("fromObject", fn1 { it })  // passthrough
    }

    // ─── CFrame ──────────────────────────────────────────────

    fun installCFrame(lib: LuaTable) {
        lib.set("new", fnv(::cframeNew))
        // Aliases share one function object
        val angles = fnv(::cframeAngles)
        lib.set("Angles", angles)
        lib.set("fromEulerAnglesXYZ", angles)
        val orient = fnv(::cframeFromOrientation)
        lib.set("fromOrientation", orient)
        lib.set("fromEulerAnglesYXZ", orient)
        // fromEulerAngles is registered as its own function, but cframeFromEulerAngles calls the
        // same CFrame.angles as Angles.
        lib.set("fromEulerAngles", fnv(::cframeFromEulerAngles))
        lib.set("lookAt", fnv(::cframeLookAt))
        lib.set("lookAlong", fnv(::cframeLookAlong))
        lib.set("fromAxisAngle", fnv(::cframeFromAxisAngle))
        lib.set("fromMatrix", fnv(::cframeFromMatrix))
        // identity holds one wrapped value created at install time, so every read of
        // CFrame.identity returns that same value.
        lib.set("identity", wrap(CFrame.IDENTITY))
    }

    private fun cframeNew(a: Varargs): Varargs {
        // The constructor form is chosen by argument count alone. Counts 4, 5, 6 and 8 to 11 match
        // no branch and reach the error, e.g. five arguments give "Invalid number of arguments:
        // 5".
        val n = a.narg()
        return when {
            n == 0 -> wrap(CFrame.IDENTITY)
            // A single argument must be a Vector3 and produces a pure translation built with
            // CFrame.at.
            n == 1 -> {
                val v = a.arg(1)
                val pos = (if (v.isuserdata()) v.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v)}")
                wrap(CFrame.at(pos))
            }
            // Two arguments are treated as eye and target only when the first is userdata. Two
            // numbers skip this branch and, because n == 2, end in the argument-count error.
            n == 2 && a.arg(1).isuserdata() -> {
                val v1 = a.arg(1)
                val eye = (if (v1.isuserdata()) v1.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v1)}")
                val v2 = a.arg(2)
                val target = (if (v2.isuserdata()) v2.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got ${typeOf(v2)}")
                wrap(CFrame.lookAt(eye, target))
            }
            n == 3 -> {
                val x = num(a.arg(1)); val y = num(a.arg(2)); val z = num(a.arg(3))
                wrap(CFrame(x, y, z))
            }
            n == 7 -> { // Vector3 position + 4 quaternion components: x, y, z, w
                // The position is built from the first three numbers as separate arguments, and
                // the remaining four are passed on as quaternion components.
                val pos = Vector3(num(a.arg(1)), num(a.arg(2)), num(a.arg(3)))
                val qx = num(a.arg(4)); val qy = num(a.arg(5)); val qz = num(a.arg(6)); val qw = num(a.arg(7))
                wrap(CFrame.fromQuaternion(pos, qx, qy, qz, qw))
            }
            // Arguments beyond the twelfth are ignored. The order is the position, followed by the
            // rotation matrix row by row from r00 to r22.
            n >= 12 -> {
                val x = num(a.arg(1)); val y = num(a.arg(2)); val z = num(a.arg(3))
                val r00 = num(a.arg(4)); val r01 = num(a.arg(5)); val r02 = num(a.arg(6))
                val r10 = num(a.arg(7)); val r11 = num(a.arg(8)); val r12 = num(a.arg(9))
                val r20 = num(a.arg(10)); val r21 = num(a.arg(11)); val r22 = num(a.arg(12))
                wrap(CFrame(x, y, z, r00, r01, r02, r10, r11, r12, r20, r21, r22))
            }
            else -> throw LuaError("Invalid number of arguments: $n")
        }
    }

    private fun cframeAngles(a: Varargs): Varargs {
        // Each angle is optional and defaults to 0, so Angles(1) rotates only about the first
        // axis.
        val rx = optNum(a.arg(1), 0f); val ry = optNum(a.arg(2), 0f); val rz = optNum(a.arg(3), 0f)
        return wrap(CFrame.angles(rx, ry, rz))
    }

    /**
     * Create a CFrame from orientation angles; missing angles default to 0.
     */
    private fun cframeFromOrientation(a: Varargs): Varargs {
        val rx = optNum(a.arg(1), 0f)
        val ry = optNum(a.arg(2), 0f)
        val rz = optNum(a.arg(3), 0f)
        return wrap(CFrame.fromOrientation(rx, ry, rz))
    }

    /**
     * Same as CFrame.Angles(rx, ry, rz).
     */
    private fun cframeFromEulerAngles(a: Varargs): Varargs {
        val rx = optNum(a.arg(1), 0f)
        val ry = optNum(a.arg(2), 0f)
        val rz = optNum(a.arg(3), 0f)
        return wrap(CFrame.angles(rx, ry, rz))
    }

    /**
     * Create a CFrame at `eye` oriented toward `target`; `up` defaults to Vector3.Y.
     */
    private fun cframeLookAt(a: Varargs): Varargs {
        val eyeArg = a.arg(1)
        val eye = (if (eyeArg.isuserdata()) eyeArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(eyeArg)}")
        val targetArg = a.arg(2)
        val target = (if (targetArg.isuserdata()) targetArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(targetArg)}")
        val upArg = a.arg(3)
        // Any third argument that is not a Vector3 falls back to Vector3.Y without an error,
        // whether it is nil or a number.
        val up = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3 ?: Vector3.Y
        return wrap(CFrame.lookAt(eye, target, up))
    }

    private fun cframeLookAlong(a: Varargs): Varargs {
        val posArg = a.arg(1)
        val pos = (if (posArg.isuserdata()) posArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(posArg)}")
        val dirArg = a.arg(2)
        val dir = (if (dirArg.isuserdata()) dirArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(dirArg)}")
        // The direction becomes a look target one step along dir from pos. For example, pos (0, 0,
        // 0) with dir (0, 0, -1) looks at (0, 0, -1).
        val target = pos + dir
        val upArg = a.arg(3)
        val up = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3 ?: Vector3.Y
        return wrap(CFrame.lookAt(pos, target, up))
    }

    private fun cframeFromAxisAngle(a: Varargs): Varargs {
        val axisArg = a.arg(1)
        val axis = (if (axisArg.isuserdata()) axisArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(axisArg)}")
        // The angle is required through num, so unlike the orientation constructors it has no
        // default of 0.
        val angle = num(a.arg(2))
        return wrap(CFrame.fromAxisAngle(axis, angle))
    }

    /**
     * Build a CFrame from a position and three axis vectors; when the fourth
     * argument is not a Vector3, the last axis is the unit cross product of
     * the other two.
     */
    private fun cframeFromMatrix(a: Varargs): Varargs {
        val posArg = a.arg(1)
        val pos   = (if (posArg.isuserdata()) posArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(posArg)}")
        val rightArg = a.arg(2)
        val right = (if (rightArg.isuserdata()) rightArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(rightArg)}")
        val upArg = a.arg(3)
        val up    = (if (upArg.isuserdata()) upArg.touserdata() else null) as? Vector3
            ?: throw LuaError("Vector3 expected, got ${typeOf(upArg)}")
        val backArg = a.arg(4)
        // With right (1, 0, 0) and up (0, 1, 0), a missing back becomes the normalised cross
        // product (0, 0, 1).
        val back  = (if (backArg.isuserdata()) backArg.touserdata() else null) as? Vector3
            ?: right.cross(up).unit
        return wrap(CFrame.fromColumns(pos, right, up, back))
    }

    // ─── Color3 ──────────────────────────────────────────────

    fun installColor3(lib: LuaTable) {
        // new, fromRGB and fromHSV are registered as vararg functions. fromHex and toHSV are
        // wrapped with fn1 and receive one argument.
        lib.set("new", fnv(::color3New))
        lib.set("fromRGB", fnv(::color3FromRGB))
        lib.set("fromHSV", fnv(::color3FromHSV))
        lib.set("fromHex", fn1(::color3FromHex))
        lib.set("toHSV", fn1(::color3ToHSV))
    }

}
