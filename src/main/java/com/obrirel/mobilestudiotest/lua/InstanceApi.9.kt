/*
 * Routes Lua method calls on instances by method name to Kotlin handlers for model pivoting,
 * bounds and scaling, part physics queries, and humanoid actions. Each handler reads its first
 * real argument at Varargs position 2 and throws LuaError when that value has the wrong userdata
 * type. Runtime effects go through rt.play, which may be null; then moves, jumps and velocity
 * changes do nothing and queries fall back to defaults. partCall forwards PivotTo and GetPivot to
 * modelCall, so parts and models share the same pivot logic. Unrecognised names return NONE rather
 * than failing.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

// Lua call handlers for models, parts and humanoids.
class InstanceApi(private val rt: LuaRuntime) {

    // ---- Model methods ----
    fun modelCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "GetPrimaryPartCFrame", "GetModelCFrame", "GetPivot" -> {
            // A part acts as its own pivot; any other instance gets its pivot from modelPivot.
            val cf = if (inst.isA("BasePart")) PartData.cframe(inst) else modelPivot(inst)
            LuaTypes.wrap(cf)
        }
        "SetPrimaryPartCFrame", "PivotTo" -> { pivotTo(inst, a.arg(2).touserdata() as? CFrame ?: throw LuaError("CFrame expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "MoveTo" -> { // Model:MoveTo(position) — keep orientation
            val p = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            // Only the position is replaced, so the model keeps its current rotation while pivotTo
            // moves everything.
            val piv = modelPivot(inst); pivotTo(inst, piv.withPosition(p)); LuaValue.NONE
        }
        "TranslateBy" -> {
            val d = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            pivotTo(inst, modelPivot(inst).plus(d)); LuaValue.NONE
        }
        "GetExtentsSize", "GetModelSize" -> {
            // A model with no parts gives null bounds, which becomes a zero-size box at the
            // origin.
            val b = Geometry.boundsOf(partsIn(inst)) ?: (Vector3.ZERO to Vector3.ZERO)
            // Size is the second corner minus the first, e.g. (4,2,6) minus (0,0,0) gives (4,2,6).
            LuaTypes.wrap(b.second.minus(b.first))
        }
        "GetBoundingBox" -> {
            val b = Geometry.boundsOf(partsIn(inst)) ?: (Vector3.ZERO to Vector3.ZERO)
            // The box is placed at the midpoint of the two corners, e.g. (0,0,0) and (4,2,6) give
            // (2,1,3).
            val center = CFrame.at(b.first.plus(b.second).div(2f))
            LuaValue.varargsOf(LuaTypes.wrap(center), LuaTypes.wrap(b.second.minus(b.first)))
        }
        "ScaleTo" -> {
            val newScale = num(a.arg(2)).toFloat()
            val prev = (inst.attributes["__scale"] as? Number)?.toFloat() ?: 1f
            // The factor is relative to the stored scale, so going from 2 to 3 gives f = 1.5
            // applied to the current sizes.
            val f = newScale / prev
            // scale part sizes and positions about the pivot
            val pivot = modelPivot(inst)
            for (p in partsIn(inst)) {
                val cf = PartData.cframe(p)
                PartData.setSize(p, PartData.size(p) * f)
                // Each part's offset from the pivot is multiplied by f while its rotation stays
                // the same, e.g. pivot (0,0,0), part at (2,0,0), f 1.5 → (3,0,0).
                PartData.setCFrame(p, cf.withPosition(pivot.position + (cf.position - pivot.position) * f))
            }
            (inst.attributes as MutableMap<String, Any?>)["__scale"] = newScale
            LuaValue.NONE
        }
        "GetScale" -> LuaValue.valueOf((inst.attributes["__scale"] as? Number)?.toDouble() ?: 1.0)
        else -> LuaValue.NONE
    }

    // ---- BasePart methods ----
    fun partCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "GetVelocityAtPosition" -> LuaTypes.wrap(rt.play?.velocityOf(inst) ?: Vector3.ZERO)
        "GetMass" -> {
            // Mass is volume times 0.7, e.g. a 2×2×2 part weighs 5.6.
            val sz = PartData.size(inst); LuaValue.valueOf((sz.x * sz.y * sz.z * 0.7f).toDouble())
        }
        "ApplyImpulse" -> {
            val imp = a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))
            // Approximate: treat as immediate velocity change (Δv = impulse / mass).
            val sz = PartData.size(inst); val mass = (sz.x * sz.y * sz.z * 0.7f).coerceAtLeast(0.01f)
            // With mass 5.6, an impulse of (0,56,0) adds (0,10,0) to the current velocity. The
            // mass is floored at 0.01, so a zero-size part does not divide by zero.
            rt.play?.let { it.setVelocity(inst, (it.velocityOf(inst) ?: Vector3.ZERO).plus(imp.div(mass))) }
            LuaValue.NONE
        }
        "GetJoints" -> LuaTable()
        "GetConnectedParts" -> listToLua(listOf(inst))
        "Resize" -> LuaValue.TRUE
        "CanSetNetworkOwnership" -> LuaValue.TRUE
        "GetNetworkOwner" -> rt.wrap(rt.play?.player)
        "GetRootPart" -> rt.wrap(inst)
        "GetTouchingParts" -> listToLua(rt.play?.touchingParts(inst) ?: emptyList())
        "IsGrounded" -> LuaValue.valueOf(inst.get("Anchored") == true)
        "PivotTo", "GetPivot" -> modelCall(inst, name, a)
        else -> LuaValue.NONE
    }

    // ---- Humanoid methods ----
    fun humanoidCall(inst: Instance, name: String, a: Varargs): Varargs = when (name) {
        "TakeDamage" -> {
            // Damage is skipped when the humanoid's parent holds a ForceField child.
            val ff = (inst.parent)?.findFirstChildOfClass("ForceField") != null
            if (!ff) {
                // A missing Health is treated as 100, and the damage is subtracted without
                // clamping, e.g. 100 − 30 = 70.
                val h = ((getK(inst, "Health") as? Number)?.toFloat() ?: 100f)
                setK(inst, "Health", h - num(a.arg(2)))
            }
            LuaValue.NONE
        }
        "MoveTo" -> { rt.play?.moveTo(inst, a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "Move" -> { rt.play?.scriptMove(inst, a.arg(2).touserdata() as? Vector3 ?: throw LuaError("Vector3 expected, got " + LuaTypes.typeOf(a.arg(2)))); LuaValue.NONE }
        "GetState" -> LuaTypes.wrap(if (rt.play?.isGrounded(inst) != false) EnumItemV("HumanoidStateType", "Running", 8) else EnumItemV("HumanoidStateType", "Freefall", 5))
        "ChangeState" -> {
            // 3 = Jumping, 15 = Dead
            val v = a.arg(2).touserdata() as? EnumItemV; val st = v?.value ?: a.arg(2).optint(8)
            // st comes from an EnumItemV's value, or else from a plain integer argument that
            // defaults to 8, which causes neither action.
            if (st == 3) rt.play?.jump(inst)
            if (st == 15) setK(inst, "Health", 0f)
            LuaValue.NONE
        }
        "GetPlayingAnimationTracks" -> {
            val tracks = rt.play?.playingTrackTables(inst) ?: emptyList()
            // Tracks are stored from index 1 so the table reads as a Lua array.
            val t = LuaTable(); for ((i, tr) in tracks.withIndex()) t.set(i + 1, tr); t
        }
        "GetAccessories" -> listToLua(inst.parent?.children?.filter { it.isA("Accessory") } ?: emptyList())
        "LoadAnimation" -> animationTrack(inst, a.arg(2).touserdata() as? Instance)
        "AddAccessory", "ApplyDescription" -> LuaValue.NONE
        "GetAppliedDescription" -> LuaValue.NIL
        "EquipTool" -> { val t = a.arg(2).touserdata() as? Instance; if (t != null) rt.play?.equip(t); LuaValue.NONE }
        "UnequipTools" -> { rt.play?.unequip(); LuaValue.NONE }
        "SetStateEnabled", "GetStateEnabled" -> { if (name == "GetStateEnabled") LuaValue.TRUE else LuaValue.NONE }
        else -> LuaValue.NONE
    }
}
