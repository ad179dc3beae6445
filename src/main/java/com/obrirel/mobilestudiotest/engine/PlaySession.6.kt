/*
 * Drives a player character during play: position, velocity and heading live in this session, and
 * each frame's pose is written onto the character's parts by walking joint transforms out from the
 * root part. It also detects climbable surfaces by casting rays forward, seats the character on
 * nearby seats and lets it leave them, and fires StateChanged and Seated events on the humanoid
 * through the Lua runtime. When the body breaks apart, breakApart turns every part except the root
 * into debris, and stepDebris then moves that debris under gravity and ground contact. The writing
 * flag is raised around every batch of CFrame writes the session makes itself.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import org.luaj.vm2.LuaValue
import java.util.IdentityHashMap
import java.util.Random
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class PlaySession(private val luaRuntime: LuaRuntime) : TreeListener {

    // ===== character =====
    private var character: Instance? = null
    private var humanoid: Instance? = null
    private var humanoidRootPart: Instance? = null
    private var pos = Vector3.ZERO
    private var vel = Vector3.ZERO
    private var facing = 0f          // direction of travel (heading)
    private var renderFacing = 0f    // visual facing used when writing the pose
    private var lastWritten: CFrame? = null
    private var writing = false      // guard: we're the ones moving parts
    private var isR15 = false
    private var dead = false

    // ===== character geometry =====
    private var charMinY = -3f
    private var charMaxY = 1f
    private var charHalfXZ = 1f

    // ===== ragdoll: original joint transforms + assembly =====
    private val offsets = IdentityHashMap<Instance, CFrame>()
    private val toolOffsets = IdentityHashMap<Instance, CFrame>()   // equipped tool parts -> rel to handle
    /**
     * Walked in list order, so each joint's source part must be the root or solved by an earlier
     * entry; otherwise the joint is skipped.
     */
    private val jointOrder = ArrayList<Pair<Joint, Boolean>>()      // joint + forward(from part0)
    private val rigid = IdentityHashMap<Instance, CFrame>()     // parts held at a fixed offset from the base
    /**
     * Starts as null, so the first StateChanged reports an old value of 8 unless the enum map has
     * a null key.
     */
    private var lastState: String? = null   // HumanoidState we last fired StateChanged to

    // ===== ragdoll =====
    private val debris = ArrayList<Debris>()

    // Moves the debris parts under gravity and pushes them out of what they hit.
    private fun stepDebris(dt: Float) {
        val gravity = getGravity()
        writing = true
        try {
                for (b in debris) {
                    val p = b.part
                    if (p.parent == null) continue
                    // integrate
                    b.vel = Vector3(b.vel.x, b.vel.y - gravity * dt, b.vel.z)
                    var cf = PartData.cframe(p).plus(b.vel.times(dt))
                    val sm = b.spin.magnitude
                    // spin is axis times angular speed; below 0.01 the rotation is skipped so the
                    // axis never divides by a near-zero magnitude.
                    if (sm > 0.01f) {
                        cf = CFrame.at(cf.position)
                            .times(CFrame.fromAxisAngle(b.spin.div(sm), sm * dt))
                            .times(cf.rotationOnly()).orthonormalize()
                    }
                    p.set("CFrame", cf)
                    // ground collision via MTV
                    val (a0, a1) = Geometry.partAabb(p)
                    val shape = Geometry.shapeOf(p)
                    var push = Vector3.ZERO
                    // Only the deepest penetration vector is kept and applied, not the sum of all
                    // contacts.
                    for (s in query(a0, a1)) {
                        if (s.get("CanCollide") == false || isCharacterPart(s)) continue
                        Geometry.contact(shape, a0, a1, s)?.first?.let { m ->
                            if (m.magnitude > push.magnitude) push = m
                        }
                    }
                    if (push.magnitude > 1e-4f) {
                        p.set("CFrame", PartData.cframe(p).plus(push))
                        val n = push.unit
                        val vn = b.vel.dot(n)
                        // Removes 1.3 times the inward normal speed: moving into the surface at
                        // -10 gives -10 + 13 = +3, so the part bounces out.
                        if (vn < 0) b.vel = b.vel.minus(n.times(1.3f * vn))
                        // Each contact frame keeps 80% of horizontal speed and 70% of spin.
                        b.vel = Vector3(b.vel.x * 0.8f, b.vel.y, b.vel.z * 0.8f)
                        b.spin = b.spin.times(0.7f)
                    }
                }
        } finally {
            writing = false
        }
    }

    private var seated: Instance? = null
    private var seatCooldown = 0f

    private var equipped: Instance? = null

    private class Debris(val part: Instance, var vel: Vector3, var spin: Vector3)

    /**
     * When fixed is set, it replaces the C0 * transform * C1⁻¹ chain as a constant part0-to-part1
     * offset.
     */
    private class Joint(
        val inst: Instance,
        val part0: Instance,
        val part1: Instance,
        val motor: Boolean,
        val fixed: CFrame?
    ) {
        val name get() = inst.name
    }

    private fun writeCharacter(dt: Float) {
        val root = humanoidRootPart ?: return
        animate(dt)
        // A seated character follows its seat; otherwise it stands at pos, turned by renderFacing.
        val seat = seated
        val base = if (seat != null) {
            val scf = PartData.cframe(seat)
            val ss = PartData.size(seat)
            // With a seat 1 stud tall, an R6 base sits 0.5 + 1.5 = 2 above the seat centre; R15
            // uses -charMinY - 1.4, which is 1.6 with the default charMinY.
            scf.times(CFrame.at(Vector3(0f, ss.y / 2 + (if (isR15) (-charMinY - 1.4f) else 1.5f), 0f)))
        } else CFrame.at(pos).times(CFrame.ry(renderFacing))
        // Keeps pos on the seat so that leaving it starts from there.
        if (seat != null) pos = base.position
        writing = true
        try {
            val cfs = IdentityHashMap<Instance, CFrame>()
            cfs[root] = base
            // Propagate transforms down the joint tree.
            for ((j, forward) in jointOrder) {
                val c0 = j.inst.get("C0") as? CFrame ?: CFrame.IDENTITY
                val c1 = j.inst.get("C1") as? CFrame ?: CFrame.IDENTITY
                // A backward joint solves part0 from a known part1 by inverting the forward
                // formula part1 = part0 * C0 * T * C1⁻¹.
                if (!forward) {
                    val b = cfs[j.part1] ?: continue
                    val fixed = j.fixed
                    if (fixed != null) { cfs[j.part0] = b.times(fixed.inverse()); continue }
                    cfs[j.part0] = b.times(c1).times(transformFor(j).inverse()).times(c0.inverse())
                    continue
                }
                val a = cfs[j.part0] ?: continue
                val fixed = j.fixed
                if (fixed != null) {
                    cfs[j.part1] = a.times(fixed); continue
                }
                cfs[j.part1] = a.times(c0).times(transformFor(j)).times(c1.inverse())
            }
            // rigid parts follow the base at their fixed offsets
            for ((part, off) in rigid) cfs[part] = base.times(off)
            // Apply to the parts that still exist.
            for ((part, cf) in cfs) {
                if (part.parent == null) continue
                if (part === root) lastWritten = cf
                part.set("CFrame", cf)
            }
            // equipped tool held in the right arm/hand, aligned via its Grip
            val tool = equipped ?: return
            val handle = tool.findFirstChild("Handle") ?: return
            val hand = character?.findFirstChild("Right Arm") ?: character?.findFirstChild("RightHand") ?: return
            val grip = (tool.get("Grip") as? CFrame) ?: CFrame.IDENTITY
            // Offset below the hand, rotate -90° about X, then undo the grip.
            val targetHandle = PartData.cframe(hand).times(CFrame(0f, if (isR15) -0.15f else -1f, 0f)).times(CFrame.rx(-1.5708f)).times(grip.inverse())
            handle.set("CFrame", targetHandle)
            // Every other tool part keeps its offset relative to the handle.
            for ((p, off) in toolOffsets) if (p !== handle) p.set("CFrame", targetHandle.times(off))
        } finally { writing = false }
    }

    private fun breakApart() {
        debris.clear()
        val rnd = Random()
        // The root is left out and stays where it is.
        for ((part, _) in offsets) {
            if (part === humanoidRootPart || part.parent == null) continue
            val rel = PartData.cframe(part).position.minus(pos)
            // Each part keeps half the body's velocity, plus an outward horizontal push
            // and random jitter and spin.
            val outward = Vector3(rel.x, 0f, rel.z)
            // Example: vel (10,0,0) and a part at rel (0,0,2) give (5,0,6) before jitter, which
            // adds ±4 on x and z and 4 to 10 upward; a part straight above or below pos gets no
            // blast.
            val blast = if (outward.magnitude > 0.01f) outward.unit.times(6f) else Vector3.ZERO
            debris.add(
                Debris(
                    part,
                    vel.times(0.5f).plus(blast).plus(
                        Vector3(
                            (rnd.nextFloat() - 0.5f) * 8f,
                            rnd.nextFloat() * 6f + 4f,
                            (rnd.nextFloat() - 0.5f) * 8f
                        )
                    ),
                    Vector3(
                        (rnd.nextFloat() - 0.5f) * 10f,
                        (rnd.nextFloat() - 0.5f) * 10f,
                        (rnd.nextFloat() - 0.5f) * 10f
                    )
                )
            )
        }
        // Destroy the Motor6D joints so the parts fall freely.
        character?.descendants()?.forEach { if (it.className == "Motor6D") it.destroy() }
    }

    /**
     * Heading 0 points along -Z, and facing π/2 gives about (-1, 0, 0).
     */
    private fun facingVec() = Vector3(-sin(facing), 0f, -cos(facing))

    // Rays cast forward at several heights across the character; a null entry means that ray hit nothing.
    private fun frontHits(): List<RayHit?> {
        val f = facingVec()
        val reach = charHalfXZ + 1.1f
        val out = ArrayList<RayHit?>()
        val aabbMin = pos.plus(Vector3(-reach - 1f, charMinY, -reach - 1f))
        val aabbMax = pos.plus(Vector3(reach + 1f, charMaxY, reach + 1f))
        // The candidate box reaches 1 stud past the rays' reach on each side; character parts and
        // non-colliding parts are dropped.
        val cands = query(aabbMin, aabbMax).filter { it.get("CanCollide") != false && !isCharacterPart(it) }
        // An empty list makes canClimb return false, since all() holds on an empty list.
        if (cands.isEmpty()) return emptyList()
        // With the default extent, rays run from height -2.7 to 0.5 in steps of 0.4, which gives
        // nine rays.
        var y = charMinY + 0.3f
        while (y <= charMaxY - 0.2f) {
            val o = Vector3(pos.x, pos.y + y, pos.z)
            out.add(Geometry.raycast(cands, o, f, reach) { true })
            y += 0.4f
        }
        return out
    }

    private fun canClimb(hits: List<RayHit?>, alreadyClimbing: Boolean): Boolean {
        if (hits.all { it == null }) return false
        if (hits.any { it?.part?.className == "TrussPart" }) return true
        if (alreadyClimbing) return true
        val i0 = hits.indexOfFirst { it != null }
        val i1 = hits.indexOfLast { it != null }
        // The first and last hits must be at least two rays apart.
        if (i0 < 0 || i1 - i0 < 2) return false
        // Count the gaps between hit rays and the longest run of misses.
        var gapRuns = 0
        var run = 0
        var wGap = 0
        // gapRuns counts runs of misses that a later hit closes; wGap is the longest such run.
        for (i in i0..i1) if (hits[i] == null) { run++; wGap = maxOf(wGap, run) } else { if (run > 0) gapRuns++; run = 0 }
        val world = hits.count { it != null }
        val ts = hits.filterNotNull().map { it.t }
        val tSpread = ts.max() - ts.min()
        // Hit distances must agree within 0.7 studs.
        if (tSpread > 0.7f) return false
        // With nine rays, the last hit must be at index 4 or higher.
        if (i1 < hits.size / 2) return false  // the last hit must be in the upper half of the rays
        // Requires rung-like gaps, no gap longer than six rays, at least two hits and at least one
        // miss, so a solid wall fails. Example: hits at rays 0, 2 and 4 give gapRuns 2 and wGap 1,
        // so this passes if their distances agree.
        return gapRuns >= 1 && wGap * 0.4f <= 2.4f && world >= 2 && world < hits.size
    }

    // ===== humanoid states / jumping =====
    private fun setState(name: String, value: Int) {
        // Repeating the current state fires nothing; the new value comes from the caller, not from
        // the enum map.
        if (name == lastState) return
        val hum = humanoid ?: return
        val map = Enums.types["HumanoidStateType"]
        val oldValue = map?.get(lastState) ?: 8
        luaRuntime.fire(hum, "StateChanged", LuaTypes.wrap(EnumItemV("HumanoidStateType", lastState, oldValue)), LuaTypes.wrap(EnumItemV("HumanoidStateType", name, value))
        )
        lastState = name
    }

    // Leaves the current seat, optionally with a small jump.
    private fun leaveSeat(jump: Boolean) {
        val s = seated ?: return
        // trySit refuses to seat again until dt has counted this 1 down to 0.
        seated = null; seatCooldown = 1f
        s.set("Occupant", null)
        humanoid?.let { h ->
            h.set("Sit", false)
            luaRuntime.fire(h, "Seated", LuaValue.FALSE, LuaValue.NIL) // isSeated, activeSeat
        }
        if (jump) {
            val f = facingVec()
            vel = Vector3(f.x * 4f, 45f, f.z * 4f)
            // Lifts the character half a stud so it starts above the seat.
            pos = pos.plus(Vector3(0f, 0.5f, 0f))
        }
        // Jumping is reported even when jump is false.
        setState("Jumping", 3)
    }

    private fun trySit(dt: Float) {
        if (seated != null || seatCooldown > 0f || dead) {
            // The counter also runs below zero while seated; leaveSeat resets it to 1.
            seatCooldown -= dt
            return
        }
        val (c, half) = charBox()
        // The box reaches 0.4 below the feet so that a seat just underneath is found.
        val lo = c.minus(half).minus(Vector3(0.2f, 0.4f, 0.2f))
        val hi = c.plus(half).plus(Vector3(0.2f, 0.2f, 0.2f))
        for (p in query(lo, hi, true)) {
            if (p.className != "Seat" && p.className != "VehicleSeat") continue
            if (p.get("Disabled") == true || p.get("Occupant") is Instance) continue
            val (sa, sb) = Geometry.partAabb(p)
            // A seat counts only if its top is within 0.6 studs below the feet and the head is not
            // below its bottom.
            if (pos.y + charMaxY < sa.y) continue   // head below the seat
            if (pos.y + charMinY > sb.y + 0.6f) continue // feet too far above
            seated = p; vel = Vector3.ZERO
            val lookVector = PartData.cframe(p).lookVector
            // Inverts facingVec, so the character then faces along the seat's lookVector.
            facing = atan2((-lookVector.x).toDouble(), (-lookVector.z).toDouble()).toFloat()
            p.set("Occupant", this.humanoid)
            humanoid?.let { h ->
                h.set("Sit", true)
                luaRuntime.fire(h, "Seated", LuaValue.TRUE, luaRuntime.wrap(p))
            }
            setState("Seated", 13)
            // The first usable seat in query order wins.
            return
        }
    }
}
