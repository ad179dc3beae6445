/*
 * Runs one frame of a play session. step clamps the time delta and fires RunService events to
 * scripts before and after the character, body and touch updates. It then advances the Lua runtime
 * and the camera, and logs per-phase timing averages every five simulated seconds. Loose bodies
 * fall under gravity and are pushed out of overlapping parts along the largest contact vector.
 * They then bounce, slow by friction and fall asleep after resting. An identity-keyed touch map
 * shared by the body step and the character check makes Touched fire only when a pair first meets
 * and TouchEnded only when it separates.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import org.luaj.vm2.LuaValue

class PlaySession(
    private val dataModel: DataModel,
    private val luaRuntime: LuaRuntime
) : TreeListener {
    /**
     * Summed milliseconds for the eight timed phases of step, divided by profN when logged.
     */
    private val prof = FloatArray(8)
    /**
     * profN counts frames since the last log, and profT sums their clamped dt so a log fires after
     * more than five simulated seconds.
     */
    private var profN = 0
    private var profT = 0f

    /**
     * Integrates loose bodies: gravity, collision push-out, bounce and friction,
     * sleeping at rest, and removal of bodies that fell below the destroy height.
     */
    private fun stepBodies(dt: Float) {
        val g = getGravity()
        // Defaults to -500 when the workspace value is missing or not a Number.
        val destroyY = (dataModel.workspace.get("FallenPartsDestroyHeight") as? Number)?.toFloat() ?: -500f
        writing = true
        try {
            applyMovers(dt)
            // Iterating a copy lets bodies be removed inside the loop.
            for (b in bodies.toList()) {
                if (b.sleeping) continue
                // A body with any part detached from the tree is dropped rather than moved.
                if (b.parts.any { it.parent == null }) {
                    bodies.remove(b)
                    continue
                }
                // Velocity changes before displacement is taken from it; with vel.y 0, g 10 and dt
                // 0.05, vel.y becomes -0.5 and the parts move down 0.025.
                b.vel = Vector3(b.vel.x, b.vel.y - g * dt, b.vel.z)
                val delta = b.vel * dt
                for (p in b.parts) {
                    val cf = PartData.cframe(p)
                    p.set("CFrame", cf + delta, false)
                }
                // collision: keep the largest push vector found
                var push = Vector3.ZERO
                var other: Instance? = null
                // Holds every part's box by index, non-colliding parts included, so the later loop
                // can read boxes[pi].
                val boxes = ArrayList<Pair<Vector3, Vector3>>(b.parts.size)
                // group broadphase: union body AABB, query once, then test parts
                var bmin = Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
                // Starting max at minus max-float lets the first union replace both corners; if no
                // part can collide, bmin.x stays above bmax.x, marking the box empty.
                var bmax = -bmin
                for (p in b.parts) {
                    val b2 = Geometry.partAabb(p)
                    boxes.add(b2)
                    if (!p.get("CanCollide").let { (it as? Boolean) ?: true }) continue
                    bmin = Vector3(min(bmin.x, b2.first.x), min(bmin.y, b2.first.y), min(bmin.z, b2.first.z))
                    bmax = Vector3(max(bmax.x, b2.second.x), max(bmax.y, b2.second.y), max(bmax.z, b2.second.z))
                }
                // The spatial query is skipped for an empty union, and its results are kept only
                // if collidable, each paired with its box.
                val near = if (bmin.x <= bmax.x) query(bmin, bmax)
                        .filter { it.get("CanCollide").let { c -> c as? Boolean ?: true } }
                        .map { it to Geometry.partAabb(it) }
                    else emptyList()
                if (near.isNotEmpty())
                for ((pi, p) in b.parts.withIndex()) {
                    val can = p.get("CanCollide").let { (it as? Boolean) ?: true }
                    if (!can) continue
                    val (pmin, pmax) = boxes[pi]
                    var shape: ConvexShape? = null
                    for ((pc, pbox) in near) {
                        // The 0.05 margin lets nearly touching pairs reach the exact contact test.
                        if (!Geometry.aabbOverlap(pmin, pmax, pbox.first, pbox.second, 0.05f)) continue
                        // The part's convex shape is built once, and only if some neighbour box
                        // overlaps.
                        val sh = shape ?: Geometry.shapeOf(p)
                        shape = sh
                        // A null contact or a null vector skips the neighbour, so touchBegin fires
                        // only for pairs with a real push vector.
                        val (mtv, _) = Geometry.contact(sh, pmin, pmax, pc) ?: continue
                        val n = mtv ?: continue
                        if (n.magnitude > push.magnitude) {
                            push = n
                            other = pc
                        }
                        touchBegin(p, pc)
                    }
                }
                // The stored body box moves with the push only when the push exceeds 1e-4; hasBox
                // is false when no part can collide.
                b.min = bmin + if (push.magnitude > 1e-4f) push else Vector3.ZERO
                b.max = bmax + if (push.magnitude > 1e-4f) push else Vector3.ZERO
                b.hasBox = bmin.x <= bmax.x
                if (push.magnitude > 1e-4f) {
                    for (p in b.parts) p.set("CFrame", PartData.cframe(p) + push, false)
                    // kill velocity into the surface plane; bounce by elasticity
                    val n = push.unit
                    val vn = b.vel.dot(n)
                    // Uses the other part's custom properties only when their custom flag is set,
                    // otherwise its material's table; index 1 is friction and 2 is elasticity.
                    val m = other?.let { o ->
                        (o.get("CustomPhysicalProperties") as? PhysicalProps)
                            ?.takeIf { it.custom }
                            ?.let { floatArrayOf(it.density, it.friction, it.elasticity) }
                            ?: physProps(PartData.material(o))
                    }
                    // Contact friction and restitution are averages of the surface value and the
                    // body's own.
                    val friction = ((m?.get(1) ?: 0.3f) + b.friction) / 2
                    val restitution = ((m?.get(2) ?: 0.5f) + b.elasticity) / 2
                    if (vn < 0f) {
                        // Bounces only when impact speed exceeds two steps of gravity plus 6; with
                        // g 10 and dt 0.05 that is 7, so vn -8 bounces and vn -5 stops dead.
                        val bounce = if (-vn > g * dt * 2f + 6f) restitution else 0f
                        // Removes normal speed plus the restitution share; vn -8 with bounce 0.5
                        // adds 12 along n, leaving +4.
                        b.vel -= n * (vn * (1f + bounce))
                        // friction damps tangential speed toward rest
                        val tangent = b.vel - n * b.vel.dot(n)
                        val ts = tangent.magnitude
                        if (ts > 1e-4f) {
                            // Damping is capped at the tangential speed so it never reverses
                            // motion; ts 3, vn -8, friction 0.3 gives damp 2.4, leaving 0.6.
                            val damp = minOf(ts, -vn * friction)
                            b.vel -= tangent * (damp / ts)
                        }
                    }
                    // A body sleeps after more than 0.4 s of slow pushed contact; any step without
                    // a push, or faster than the threshold, resets the timer.
                    if (b.vel.magnitude < g * dt * 0.1f + 0.5f) {
                        b.restTime += dt
                        if (b.restTime > 0.4f) { b.sleeping = true; b.vel = Vector3.ZERO }
                    } else b.restTime = 0f
                } else b.restTime = 0f
                // The body is destroyed only when every part is below the destroy height.
                if (b.parts.all { PartData.cframe(it).y < destroyY }) {
                    for (p in b.parts) p.destroy(); bodies.remove(b)
                }
            }
            solveDistanceConstraints()
        } finally { writing = false }
    }

    private val bodies = mutableListOf<Body>()
    private var writing = false
    private var physicsDirty = false

    /** Fire Touched/TouchEnded and maintain a persistent touch set. */
    private val touching = java.util.IdentityHashMap<Instance, MutableSet<Instance>>()
    /**
     * The sets stay symmetric, and CanTouch blocks a pair only when it is exactly false; null
     * counts as touchable.
     */
    private fun touchBegin(a: Instance, b: Instance) {
        if (a.get("CanTouch") == false || b.get("CanTouch") == false) return
        val sa = touching.getOrPut(a) { java.util.Collections.newSetFromMap(java.util.IdentityHashMap()) }
        if (sa.add(b)) {
            touching.getOrPut(b) { java.util.Collections.newSetFromMap(java.util.IdentityHashMap()) }.add(a)
            luaRuntime.fire(a, "Touched", luaRuntime.wrap(b))
            luaRuntime.fire(b, "Touched", luaRuntime.wrap(a))
        }
    }
    /**
     * There is no CanTouch check, so a recorded pair can still end after CanTouch changes.
     */
    private fun touchEnd(a: Instance, b: Instance) {
        val sa = touching[a]
        if (sa?.remove(b) == true) {
            touching[b]?.remove(a)
            luaRuntime.fire(a, "TouchEnded", luaRuntime.wrap(b))
            luaRuntime.fire(b, "TouchEnded", luaRuntime.wrap(a))
        }
    }
    /**
     * Returns a copy of the set.
     */
    fun touchingParts(p: Instance): List<Instance> = touching[p]?.toList() ?: emptyList()
    private fun checkCharacterTouches() {
        val ch = character ?: return
        if (dead) return
        val torso = ch.findFirstChild("Torso") ?: ch.findFirstChild("UpperTorso")
            ?: humanoidRootPart ?: return
        val leg = ch.findFirstChild("Left Leg") ?: ch.findFirstChild("LeftFoot") ?: torso
        val (c, h) = charBox()
        val pad = Vector3(0.15f, 0.15f, 0.15f)
        // The character box is padded by 0.15 on each axis so resting contact still counts.
        val cshape = Geometry.aabbShape(c, h + pad)
        val now = java.util.Collections.newSetFromMap<Instance>(java.util.IdentityHashMap())
        for (p in query(c - h - pad, c + h + pad, true)) {
            if (isCharacterPart(p)) continue
            if (p.get("CanTouch") == false) continue
            if (Geometry.contact(cshape, c - h - pad, c + h + pad, p) != null) now.add(p)
        }
        // The union of both limbs' sets; ending a pair on a limb that lacks it removes nothing and
        // fires nothing.
        val prev = (touching[torso]?.toList() ?: emptyList()) + (touching[leg]?.toList() ?: emptyList())
        for (p in now) {
            // route by height: parts whose top is low on the character touch the leg
            val pc = Geometry.partAabb(p).second
            // With c.y 3 and h.y 2.5 the cutoff is 2, so a part whose top is at 1.5 goes to the
            // leg.
            val limb = if (pc.y < c.y - h.y * 0.4f) leg else torso
            // A part already touching either limb is not begun again, so it keeps the limb it
            // first met.
            if (touching[torso]?.contains(p) != true && touching[leg]?.contains(p) != true)
                touchBegin(limb, p)
        }
        for (p in prev) if (p !in now) { touchEnd(torso, p); touchEnd(leg, p) }
    }

    /** One simulation step; dt is clamped to at most 0.05 s. */
    fun step(dt0: Float) {
        // Negative deltas become 0 and large ones 0.05.
        val dt = dt0.coerceIn(0f, 0.05f)
        time += dt
        val t0 = System.nanoTime()
        // Rebuilding before and after the pre-simulation events makes tree changes from those
        // handlers apply before character and bodies step.
        if (physicsDirty) rebuildPhysics()
        val t1 = System.nanoTime()
        val rs = getRunService()
        luaRuntime.fire(rs, "RenderStepped", LuaValue.valueOf(dt.toDouble()))
        luaRuntime.fire(rs, "PreRender", LuaValue.valueOf(dt.toDouble()))
        luaRuntime.fire(rs, "Stepped", LuaValue.valueOf(time), LuaValue.valueOf(dt.toDouble()))
        luaRuntime.fire(rs, "PreSimulation", LuaValue.valueOf(dt.toDouble()))
        val t2 = System.nanoTime()
        if (physicsDirty) rebuildPhysics()
        // Reapplies the avatar when Avatar.version differs from the version last applied.
        if (avatarApplied != Avatar.version) lateAvatar()
        stepScriptTracks(dt)
        stepCharacter(dt)
        val t3 = System.nanoTime()
        stepBodies(dt)
        val t4 = System.nanoTime()
        checkCharacterTouches()
        updatePrompts()
        stepBubbles(dt)
        val t5 = System.nanoTime()
        luaRuntime.fire(rs, "PostSimulation", LuaValue.valueOf(dt.toDouble()))
        luaRuntime.fire(rs, "Heartbeat", LuaValue.valueOf(dt.toDouble()))
        val t6 = System.nanoTime()
        luaRuntime.step(dt)
        val t7 = System.nanoTime()
        updateCamera(dt)
        val t8 = System.nanoTime()
        // Nine timestamps give eight phase durations in milliseconds, in the order the log prints
        // them.
        val ds = longArrayOf(t0, t1, t2, t3, t4, t5, t6, t7, t8)
        for (i in 0 until 8) prof[i] += (ds[i + 1] - ds[i]).toFloat() / 1_000_000f
        profN++; profT += dt
        // Logs per-frame averages and the body count, then resets the accumulators.
        if (profT > 5f) {
            android.util.Log.i("MobileStudioGfx",
                "play: rebuild %.1f preEvents %.1f character %.1f bodies %.1f (%d) touches %.1f postEvents %.1f scripts %.1f camera %.1f"
                    .format(prof[0]/profN, prof[1]/profN, prof[2]/profN, prof[3]/profN, bodies.size, prof[4]/profN, prof[5]/profN, prof[6]/profN, prof[7]/profN))
            prof.fill(0f); profN = 0; profT = 0f
        }
    }

    private var character: Instance? = null
    private var humanoidRootPart: Instance? = null
    private var player: Instance? = null
    private var dead = false
    private var time = 0.0

    private fun zoomLimits(): Pair<Float, Float> {
        val p = player
        val mn = (p?.get("CameraMinZoomDistance") as? Number)?.toFloat() ?: 0.5f
        val mx = (p?.get("CameraMaxZoomDistance") as? Number)?.toFloat() ?: 128f
        // The minimum is clamped to 0.5–400 and the maximum is raised to at least the minimum; min
        // 10 and max 5 give (10, 10).
        return mn.coerceIn(0.5f, 400f) to max(mn, mx).coerceIn(0.5f, 400f)
    }

    /**
     * Shifts by 2π until the angle lies in [-π, π]; 4 becomes 4 − 6.283 = −2.283.
     */
    private fun wrapAngle(a: Float): Float {
        var d = a
        while (d > PI) d -= 6.2831855f
        while (d < -PI) d += 6.2831855f
        return d
    }

    /**
     * Avatar version last applied; 0 until the first apply.
     */
    private var avatarApplied = 0

}
