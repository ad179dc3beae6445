/*
 * Answers Lua calls on the Workspace by method name, turning each call into spatial queries over
 * the workspace's parts or into fixed replies. Most branches unwrap Lua userdata arguments into
 * Vector3, CFrame, Ray, Region3V or Instance values and raise a LuaError naming the actual type on
 * a mismatch. They then test part bounding boxes with Geometry helpers or hand the work to a
 * shared raycast path. Results go back to Lua as wrapped values, lists, booleans or multiple
 * returns, and any name that is not recognised yields no values.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Vector3

import java.util.Collections
import java.util.IdentityHashMap

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * Holds the runtime only to wrap hit parts for Lua in the ray queries; all other state comes from
 * the workspace parts read on each call.
 */
class InstanceApi(private val rt: LuaRuntime) {

    // Dispatches Workspace methods called from Lua by name.
    fun workspaceCall(name: String, a: Varargs): Varargs {
        // Arguments are read from index 2 onward, so index 1 is never read here, and each branch
        // checks only the arguments it uses.
        return when (name) {
            "Raycast" -> {
                val ov = a.arg(2)
                // A non-userdata value or userdata of another type both fall to the same LuaError,
                // which reports the Lua type that was passed.
                val origin = (if (ov.isuserdata()) ov.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(ov))
                val dv = a.arg(3)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                raycastResult(origin, dir, filterFrom(a.arg(4)))
            }
            "Blockcast" -> {
                val cv = a.arg(2)
                val cf = (if (cv.isuserdata()) cv.touserdata() else null) as? CFrame
                    ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(cv))
                val dv = a.arg(4)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                // Cast as a plain ray from the frame's position along the direction in argument 4;
                // argument 3 is not read.
                raycastResult(cf.position, dir, filterFrom(a.arg(5)))
            }
            "Spherecast" -> {
                val ov = a.arg(2)
                val origin = (if (ov.isuserdata()) ov.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(ov))
                val dv = a.arg(4)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                // As with Blockcast, argument 3 is skipped and the cast reduces to a ray from
                // argument 2 along argument 4.
                raycastResult(origin, dir, filterFrom(a.arg(5)))
            }
            "FindPartsInRegion3", "FindPartsInRegion3WithIgnoreList", "FindPartsInRegion3WithWhiteList", "IsRegion3Empty", "IsRegion3EmptyWithIgnoreList" -> {
                val rv = a.arg(2)
                val r = (if (rv.isuserdata()) rv.touserdata() else null) as? Region3V
                    ?: throw LuaError("Region3 expected, got " + LuaTypes.typeOf(rv))
                val listArg = a.arg(3)
                // The list may be a table of instances or a single Instance; anything else,
                // including nil, gives an empty list.
                val list = when { listArg.istable() -> instList(listArg); listArg.isuserdata() -> listOfNotNull(listArg.touserdata() as? Instance); else -> emptyList() }
                val white = name == "FindPartsInRegion3WithWhiteList"
                // The "Is" variants stop at the first overlapping part; the others default to 20
                // results and clamp to at least 1, so passing 0 or -5 returns at most one part.
                val max = if (name.startsWith("Is")) 1 else a.arg(4).optint(20).coerceAtLeast(1)
                val out = ArrayList<Instance>()
                for (p in workspaceParts()) {
                    // A part counts as listed when it is a listed instance or lies below one.
                    val hit = list.any { p === it || p.isDescendantOf(it) }
                    // With a whitelist, unlisted parts are skipped, so an empty whitelist returns
                    // nothing; otherwise listed parts are skipped, so an empty ignore list tests
                    // every part.
                    if (if (white) !hit else hit) continue
                    val (mn, mx) = Geometry.partAabb(p)
                    if (Geometry.aabbOverlap(mn, mx, r.min, r.max)) { out.add(p); if (out.size >= max) break }
                }
                // For the "Is" variants, the answer is true only when no part overlapped the
                // region.
                if (name.startsWith("Is")) LuaValue.valueOf(out.isEmpty()) else listToLua(out)
            }
            "GetPartBoundsInBox" -> {
                val cv = a.arg(2)
                val cf = (if (cv.isuserdata()) cv.touserdata() else null) as? CFrame
                    ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(cv))
                val sv = a.arg(3)
                val size = (if (sv.isuserdata()) sv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(sv))
                // The oriented box is reduced to a world axis-aligned box, and only axis-aligned
                // bounds are compared, so a rotated box can match parts outside its true volume.
                val (mn, mx) = Geometry.worldAabb(cf, size)
                val f = filterFrom(a.arg(4))
                listToLua(workspaceParts().filter { f(it) && run {
                    val (p0, p1) = Geometry.partAabb(it)
                    Geometry.aabbOverlap(p0, p1, mn, mx)
                } })
            }
            "GetPartBoundsInRadius" -> {
                val cv = a.arg(2)
                val c = (if (cv.isuserdata()) cv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(cv))
                val r = num(a.arg(3))
                val f = filterFrom(a.arg(4))
                listToLua(workspaceParts().filter { f(it) && run {
                    val (mn, mx) = Geometry.partAabb(it)
                    // Clamping the centre into the part's box gives the box point nearest to it;
                    // for centre (5,0,0) and box (0,-1,-1)..(2,1,1) that point is (2,0,0), at
                    // distance 3.
                    val closest = c.max(mn).min(mx)
                    (closest - c).magnitude <= r
                } })
            }
            "GetPartsInPart" -> {
                val pv = a.arg(2)
                val part = (if (pv.isuserdata()) pv.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected, got " + LuaTypes.typeOf(pv))
                val (mn, mx) = Geometry.partAabb(part)
                val f = filterFrom(a.arg(3))
                // The query part is excluded by identity, so it never reports itself.
                listToLua(workspaceParts().filter { it !== part && f(it) && run {
                    val (p0, p1) = Geometry.partAabb(it)
                    Geometry.aabbOverlap(p0, p1, mn, mx)
                } })
            }
            "ArePartsTouchingOthers" -> {
                val parts = instList(a.arg(2))
                val pad = a.arg(3).optdouble(0.0).toFloat()
                // An identity-keyed set makes membership depend on the exact instance objects
                // rather than on equals.
                val set = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
                set.addAll(parts)
                val others = workspaceParts().filter { it !in set }
                val touching = parts.any { p -> val (mn, mx) = Geometry.partAabb(p); others.any { o -> val (o0, o1) = Geometry.partAabb(o); Geometry.aabbOverlap(mn, mx, o0, o1, -pad) } }
                LuaValue.valueOf(touching)
            }
            "FindPartOnRay", "FindPartOnRayWithWhitelist", "FindPartOnRayWithIgnoreList" -> {
                val rv = a.arg(2)
                val ray = (if (rv.isuserdata()) rv.touserdata() else null) as? Ray
                    ?: throw LuaError("Ray expected, got " + LuaTypes.typeOf(rv))
                val list = when { a.arg(3).istable() -> instList(a.arg(3)); a.arg(3).isuserdata() -> listOfNotNull(a.arg(3).touserdata() as? Instance); else -> emptyList() }
                val white = name == "FindPartOnRayWithWhitelist"
                // The ray's direction length is its maximum reach, and the direction is normalised
                // before casting; a length under 1e-6 returns no hit instead of dividing by near
                // zero.
                val len = ray.direction.magnitude
                val hit = if (len < 1e-6f) null
                else Geometry.raycast(workspaceParts(), ray.origin, ray.direction.div(len), len) { p ->
                    val inList = list.any { p === it || p.isDescendantOf(it) }
                    if (white) inList else !inList
                }
                // A miss returns nil and the ray's end point. A hit returns the part, position,
                // normal and a Material enum item, named "Plastic" when no item name is found.
                if (hit == null) LuaValue.varargsOf(LuaValue.NIL, LuaTypes.wrap(ray.origin + ray.direction))
                else LuaValue.varargsOf(arrayOf(rt.wrap(hit.part), LuaTypes.wrap(hit.position), LuaTypes.wrap(hit.normal),
                    LuaTypes.wrap(EnumItemV("Material", Enums.itemName("Material", PartData.material(hit.part)) ?: "Plastic", PartData.material(hit.part)))))
            }
            "Shapecast" -> {
                val sv = a.arg(2)
                val shape = (if (sv.isuserdata()) sv.touserdata() else null) as? Instance
                    ?: throw LuaError("Instance expected, got " + LuaTypes.typeOf(sv))
                // The cast starts from the shape's own frame position.
                val position = PartData.cframe(shape).position
                val dv = a.arg(3)
                val dir = (if (dv.isuserdata()) dv.touserdata() else null) as? Vector3
                    ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(dv))
                raycastResult(position, dir, filterFrom(a.arg(4)))
            }
            "ZoomToExtents" -> LuaValue.NONE
            "GetServerTimeNow" -> LuaValue.valueOf(System.currentTimeMillis() / 1000.0)
            "GetRealPhysicsFPS" -> LuaValue.valueOf(60)
            "GetPhysicsThrottling" -> LuaValue.valueOf(100)
            "PGSIsEnabled" -> LuaValue.TRUE
            "GetNumAwakeParts" -> LuaValue.valueOf(0)
            "UnjoinFromOutsiders", "SetInsertPoint", "JoinToOutsiders" -> LuaValue.NONE
            "CalculateJumpHeight" -> { val g = a.arg(2).optdouble(196.2); val jp = a.arg(3).optdouble(50.0); LuaValue.valueOf(jp * jp / (2 * g)) }
            "CalculateJumpPower" -> { val h = a.arg(2).optdouble(196.2); val th = a.arg(3).optdouble(7.2); LuaValue.valueOf(kotlin.math.sqrt(2 * h * th)) }
            "BulkMoveTo" -> {
                val parts = instList(a.arg(2)); val cfs = a.arg(3).checktable()
                // Frames are looked up at i + 1 because Lua tables start at 1. Entries that are
                // not CFrames, parts with no matching entry and instances that are not BaseParts
                // are left unchanged.
                parts.forEachIndexed { i, p -> (cfs.get(i + 1).touserdata() as? CFrame)?.let { if (p.isA("BasePart")) setK(p, "CFrame", it) } }
                LuaValue.NONE
            }
            else -> LuaValue.NONE
        }
    }
}
