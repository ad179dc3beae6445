/*
 * Steps the velocities and positions of physics bodies driven by the force, velocity, alignment
 * and constraint objects held in the movers list. applyMovers walks each enabled, parented mover
 * and, by its class name, changes the velocity of the body ends it reaches through its attachments
 * or its parent part, scaled by inverse mass. Several movers predict this step's gravity and steer
 * towards a wanted velocity, capped by the impulse their maximum force allows in one step.
 * solveDistanceConstraints runs four passes that push rope, rod and limited-spring ends back into
 * their length range and remove the velocity that would carry them further out.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.abs
import kotlin.math.sign

class PlaySession : TreeListener {

    /**
     * Both passes iterate this list, skipping an entry while it has no parent or its Enabled
     * property is false, so a missing Enabled counts as enabled.
     */
    private val movers = ArrayList<Instance>()

    private fun applyMovers(dt: Float) {
        if (movers.isEmpty()) return
        val g = getGravity()
        // Velocity that gravity adds over this step, e.g. g 10 and dt 0.1 give (0, -1, 0); drivers
        // compare against e.v + gStep so they cancel gravity too.
        val gStep = Vector3(0f, -g * dt, 0f)
        for (f in movers) {
            if (f.parent == null || f.get("Enabled") == false) continue
            when (f.className) {
                "VectorForce" -> {
                    val att0 = f.get("Attachment0") as? Instance
                    val e = End(attPart(att0))
                    // An end with zero inverse mass takes no velocity change, so the mover does
                    // nothing.
                    if (e.invMass == 0f) continue
                    val rel = (f.get("RelativeTo") as? EnumValue)?.value ?: 0
                    var force = vec(f, "Force")
                    // RelativeTo 2 keeps Force as given; 1 uses Attachment1's axes, falling back
                    // to Attachment0; other values use Attachment0, and a null axis also leaves
                    // Force unchanged.
                    if (rel != 2) {
                        val relAtt = if (rel == 1) ((f.get("Attachment1") as? Instance) ?: att0) else att0
                        val cfw = attAxis(relAtt); if (cfw != null) cfw.vectorToWorld(force)?.let { force = it }
                    }
                    e.v = e.v + force * (e.invMass * dt)
                }
                "LineForce" -> {
                    val a0w = attWorld(f.get("Attachment0") as? Instance) ?: continue
                    val a1w = attWorld(f.get("Attachment1") as? Instance) ?: continue
                    val e = End(attPart(f.get("Attachment0") as? Instance))
                    if (e.invMass == 0f) continue
                    val diff = a1w - a0w; val dist = diff.magnitude
                    if (dist < 1e-3f) continue
                    var mag = num(f, "Magnitude", 1000f)
                    // The divisor is floored at 1: Magnitude 1000 at distance 10 becomes 10, but
                    // at distance 0.5 it stays 1000.
                    if (f.get("InverseSquareLaw") == true) mag /= (dist * dist).coerceAtLeast(1f)
                    // Pushes only the Attachment0 body, along the unit line towards Attachment1.
                    e.v = e.v + diff.unit * (mag * dt * e.invMass)
                }
                "LinearVelocity" -> {
                    val att0 = f.get("Attachment0") as? Instance
                    val e = End(attPart(att0))
                    if (e.invMass == 0f) continue
                    // Mode 0 drives one line, 1 a plane whose 2D velocity lands on x and z,
                    // anything else a full vector; the defaults give vector velocity with no frame
                    // rotation.
                    val cm = (f.get("VelocityConstraintMode") as? EnumValue)?.value ?: 2
                    val rel = (f.get("RelativeTo") as? EnumValue)?.value ?: 2
                    val cf = when (rel) {
                        2 -> null
                        1 -> attAxis((f.get("Attachment1") as? Instance) ?: att0)
                        else -> attAxis(att0)
                    }
                    val desired = when (cm) {
                        0 -> (f.get("LineDirection") as? Vector3 ?: Vector3(1f, 0f, 0f)).unit * num(f, "LineVelocity", 0f)
                        1 -> (f.get("PlaneVelocity") as? Vector2)?.let { Vector3(it.x, 0f, it.y) } ?: Vector3.ZERO
                        else -> vec(f, "VectorVelocity")
                    }.let { r -> if (cf != null) cf.vectorToWorld(r) else r }
                    // ForceLimitsEnabled set to false removes the cap, which is otherwise the
                    // velocity change MaxForce can give in one step.
                    val maxForce = if (f.get("ForceLimitsEnabled") == false) Float.MAX_VALUE else num(f, "MaxForce", 1000f)
                    val pred = e.v + gStep
                    if (cm == 0) {
                        // Line mode: only the velocity component along the line is driven
                        val dir = ((if (cf != null) cf.vectorToWorld(f.get("LineDirection") as? Vector3 ?: Vector3(1f, 0f, 0f)) else null)
                            ?: (f.get("LineDirection") as? Vector3)
                            ?: Vector3(1f, 0f, 0f)).unit
                        // Only the gap along the line is corrected, e.g. wanted 5 and predicted 2
                        // give dv 3, clamped to plus or minus cap, while other components of e.v
                        // are kept.
                        val dv = desired.dot(dir) - pred.dot(dir)
                        val cap = maxForce * dt * e.invMass
                        e.v = e.v + dir * dv.coerceIn(-cap, cap)
                    } else {
                        var dv = desired - pred
                        val cap = maxForce * dt * e.invMass
                        if (dv.magnitude > cap) dv = dv.unit * cap
                        e.v = e.v + dv
                    }
                }
                "AlignPosition" -> {
                    val att0 = f.get("Attachment0") as? Instance
                    val e = End(attPart(att0))
                    if (e.invMass == 0f) continue
                    val a0w = attWorld(att0) ?: continue
                    // Any Mode other than 0, including a missing one, targets Attachment1; mode 0
                    // targets the fixed Position.
                    val modeIsOne = ((f.get("Mode") as? EnumValue)?.value ?: 1) != 0
                    val target = if (modeIsOne) (attWorld(f.get("Attachment1") as? Instance) ?: continue) else vec(f, "Position")
                    val delta = target - a0w
                    // Rigid alignment moves the body straight onto the target and clears its
                    // velocity, ignoring force and speed limits.
                    if (f.get("RigidityEnabled") == true) { e.move(delta); e.v = Vector3.ZERO }
                    else {
                        // Wanted velocity grows with distance, e.g. delta length 2 times
                        // Responsiveness 10 gives 20, then is cut to MaxVelocity and limited to
                        // the MaxForce impulse.
                        var desired = delta * num(f, "Responsiveness", 10f)
                        val cap = num(f, "MaxVelocity", Float.MAX_VALUE)
                        if (desired.magnitude > cap) desired = desired.unit * cap
                        var dv = desired - (e.v + gStep)
                        val maxFc = num(f, "MaxForce", 10000f) * dt * e.invMass
                        if (dv.magnitude > maxFc) dv = dv.unit * maxFc
                        e.v = e.v + dv
                    }
                }
                "SpringConstraint" -> {
                    val att0 = f.get("Attachment0") as? Instance
                    val att1 = f.get("Attachment1") as? Instance
                    val a0w = attWorld(att0) ?: continue
                    val a1w = attWorld(att1) ?: continue
                    val e0 = End(attPart(att0)); val e1 = End(attPart(att1))
                    // Both attachments on one body would only push it against itself.
                    if (e0.body != null && e0.body === e1.body) continue
                    val wsum = e0.invMass + e1.invMass
                    if (wsum == 0f) continue
                    val diff = a1w - a0w; val dist = diff.magnitude
                    if (dist < 1e-4f) continue
                    val dir = diff / dist
                    val closing = (e1.v - e0.v).dot(dir)
                    // Positive force means stretched or separating, e.g. Stiffness 100, distance
                    // 3, FreeLength 1 give 200 before damping; it moves e0 along dir towards e1
                    // and e1 back, each scaled by inverse mass.
                    val force = num(f, "Stiffness", 0f) * (dist - num(f, "FreeLength", 1f)) + num(f, "Damping", 0f) * closing
                    val cap = num(f, "MaxForce", Float.MAX_VALUE)
                    val fc = force.coerceIn(-cap, cap) * dt
                    e0.v = e0.v + dir * (fc * e0.invMass)
                    e1.v = e1.v - dir * (fc * e1.invMass)
                }
                "BodyVelocity", "BodyForce", "RocketPropulsion", "BodyPosition", "BodyThrust",
                "BodyAngularVelocity", "BodyGyro" -> {
                    // Legacy body movers act on their parent part
                    val host = if (f.parent != null && f.parent!!.isA("BasePart")) f.parent else null
                    val e = End(host)
                    if (e.invMass == 0f) continue
                    val mass = 1f / e.invMass
                    when (f.className) {
                        "BodyVelocity" -> {
                            val pred = e.v + gStep
                            // Each MaxForce axis caps only its own component, so a zero axis
                            // leaves that component unchanged.
                            e.v = drive(e.v, pred, vec(f, "Velocity"), vec(f, "MaxForce"), mass, dt)
                        }
                        "RocketPropulsion" -> {
                            val t = f.get("Target") as? Instance
                            val tgtPt = if (t != null && t.isA("BasePart")) PartData.cframe(t).position ?: vec(f, "TargetOffset") else vec(f, "TargetOffset")
                            val to = tgtPt - PartData.cframe(e.part!!).position
                            // Within 0.5 of the target the wanted velocity is zero, so the part
                            // brakes; farther away it heads there at MaxSpeed, with MaxThrust on
                            // every axis.
                            val desired = if (to.magnitude > 0.5f) to.unit * num(f, "MaxSpeed", 30f) else Vector3.ZERO
                            val mf = num(f, "MaxThrust", 4000f)
                            e.v = drive(e.v, e.v + gStep, desired, Vector3(mf, mf, mf), mass, dt)
                        }
                        "BodyPosition" -> {
                            val cur = PartData.cframe(e.part!!).position
                            // Gain is P over D with D floored at 1: defaults 10000/1250 give 8, so
                            // an offset of 2 asks for a velocity of 16.
                            val pd = (num(f, "P", 10000f)) / maxOf(num(f, "D", 1250f), 1f)
                            val desired = (vec(f, "Position") - cur) * pd
                            e.v = drive(e.v, e.v + gStep, desired, vec(f, "MaxForce"), mass, dt)
                        }
                        "BodyForce", "BodyThrust" -> {
                            // BodyThrust's force is given in the part's own axes and rotated to
                            // world; BodyForce's is used as world.
                            val force = if (f.className == "BodyThrust") PartData.cframe(e.part!!).vectorToWorld(vec(f, "Force")) else vec(f, "Force")
                            e.v = e.v + force * (dt / mass)
                        }
                    }
                }
            }
        }
    }

    // Per-axis velocity change towards the wanted value, capped by the impulse the max force allows in one step
    private fun driveAxis(dt: Float, mass: Float, c: Float, p: Float, w: Float, f: Float): Float =
        c + (w - p).coerceIn(-f * dt / mass, f * dt / mass)

    /**
     * Each axis returns c plus the clamped gap, e.g. c 2, predicted 1, wanted 5, force 100, dt
     * 0.1, mass 5: cap 2, gap 4 clamps to 2, result 4; unclamped, the result is the wanted value
     * minus the gravity step.
     */
    private fun drive(v: Vector3, pred: Vector3, want: Vector3, maxF: Vector3, mass: Float, dt: Float) =
        Vector3(driveAxis(dt, mass, v.x, pred.x, want.x, maxF.x),
            driveAxis(dt, mass, v.y, pred.y, want.y, maxF.y),
            driveAxis(dt, mass, v.z, pred.z, want.z, maxF.z))

    private fun solveDistanceConstraints() {
        if (movers.isEmpty()) return
        // Several relaxation passes so chained constraints settle
        repeat(4) { iter ->
            for (r in movers) {
                if (r.parent == null || r.get("Enabled") == false) continue
                val isRope = r.className == "RopeConstraint"
                val isRod = r.className == "RodConstraint"
                val isLimitedSpring = r.className == "SpringConstraint" && r.get("LimitsEnabled") == true
                // Only ropes, rods and springs with limits enabled are solved here; other movers
                // are passed over.
                if (!isRope && !isRod && !isLimitedSpring) continue
                val att0 = r.get("Attachment0") as? Instance
                val att1 = r.get("Attachment1") as? Instance
                val a0w = attWorld(att0) ?: continue
                val a1w = attWorld(att1) ?: continue
                val e0 = End(attPart(att0)); val e1 = End(attPart(att1))
                if (e0.body != null && e0.body === e1.body) continue
                val wsum = e0.invMass + e1.invMass
                if (wsum == 0f) continue
                val diff = a1w - a0w; val dist = diff.magnitude
                if (dist < 1e-4f) continue
                val dir = diff / dist
                val (lo, hi) = when {
                    isRope -> {
                        // The winch moves only on the first pass, so Length changes once per call
                        // by at most WinchSpeed/60, about 0.033 for speed 2, snapping to
                        // WinchTarget when within one step.
                        if (r.get("WinchEnabled") == true && iter == 0) {
                            val cur = num(r, "Length", 5f)
                            val target = num(r, "WinchTarget", cur)
                            val step = num(r, "WinchSpeed", 2f) / 60f
                            r.set("Length", if (abs(target - cur) <= step) target else cur + sign(target - cur) * step, false)
                        }
                        // A rope allows any length up to Length, so only stretch is corrected.
                        0f to num(r, "Length", 5f)
                    }
                    // A rod corrects both stretch and compression towards exactly Length.
                    isRod -> { val len = num(r, "Length", 5f); len to len }
                    else -> num(r, "MinLength", 0f) to num(r, "MaxLength", 5f)
                }
                // err is positive when too long and negative when too short, e.g. range 0 to 5 at
                // distance 5.4 gives 0.4.
                val err = when { dist > hi -> dist - hi; dist < lo -> dist - lo; else -> 0f }
                if (err == 0f) continue
                // Each end moves its inverse-mass share of the error: equal masses with err 0.4
                // move each end 0.2 towards the other, while a fixed end stays put and the other
                // takes all of it.
                e0.move(dir * (e0.invMass * err / wsum))
                e1.move(dir * (-e1.invMass * err / wsum))
                val closing = (e1.v - e0.v).dot(dir)
                // Velocity is corrected only while it still drives the ends out of range; the
                // impulse leaves a closing speed of minus Restitution times the old one, so zero
                // restitution just stops the separation.
                if ((err > 0 && closing > 0) || (err < 0 && closing < 0)) {
                    val e = 1f + (if (isRope) num(r, "Restitution", 0f) else 0f)
                    val rj = closing * e / wsum
                    e0.v = e0.v + dir * (rj * e0.invMass)
                    e1.v = e1.v - dir * (rj * e1.invMass)
                }
            }
        }
    }
}
