/*
 * Runs the Play Solo character: movement state, the pose that state implies, and the default R6
 * and R15 limb animations that follow the pose. animate is the per-tick entry point. It advances
 * the air, jump and emote timers, picks a pose with pose(), then drives either motorAngle (R6,
 * rate-limited steps) or r15Pose (R15, exponential easing), and finally smooths the facing.
 * buildJoints walks a rig's joints outward from its root part into jointOrder, so each joint comes
 * after the joint that reached its parent part.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Play Solo runtime: player character movement state and its default
 * R6/R15 animations.
 */
class PlaySession(
    val viewport: Viewport3D,
    private val api: com.obrirel.mobilestudiotest.scripting.LuauApi,
    val state: EditorState,
) : TreeListener {

    private val proto = Proto3D(viewport)
    private val bodyParts = HashSet<Instance>()
    private var character: Instance? = null
    private var root: Instance? = null
    private var humanoid: Instance? = null

    // movement state
    private var vel = Vector3(0f, 0f, 0f)
    private var grounded = false
    private var climbing = false
    private var airTime = 0f
    /**
     * Target yaw in radians; renderFacing chases it each tick in animate.
     */
    private var facing = 0f          // desired facing
    private var renderFacing = 0f    // smoothed facing

    // mobile controls
    var joyX = 0f; var joyZ = 0f; var joyActive = false
    private var jumpHeld = false
    /**
     * Latched by setJumpHeld on press; releasing the button does not clear it.
     */
    private var jumpRequested = false
    private var walkT = 0f
    private var jumpAnimTime = 0f
    private var animator: DefaultAnimate? = null
    private var emote: String? = null
    private var emoteTime = 0f
    private var seated: Instance? = null
    private var equipped: Instance? = null

    // animation bookkeeping
    private class Joint(
        val inst: Instance, val p0: Instance, val p1: Instance,
        val motor: Boolean, val fixed: CFrame?,
    ) { val name get() = inst.name }
    /**
     * Per-part CFrames; buildJoints copies the ones for parts the root cannot reach into rigid.
     */
    private val offsets = IdentityHashMap<Instance, CFrame>()
    /**
     * The Boolean is true when p0 was already reached, so p0 is the parent and p1 the child.
     */
    private val jointOrder = ArrayList<Pair<Joint, Boolean>>()   // joint, parentIsP0
    private val rigid = IdentityHashMap<Instance, CFrame>()
    /**
     * Current R6 joint angles in radians, keyed by joint name; a missing entry reads as 0.
     */
    private val motorAngle = HashMap<String, Float>()
    private val r15Pose = HashMap<String, FloatArray>() // joint name -> x, y, z angles
    private var dead = false
    private var isR15 = false
    private var spawnCF: CFrame = CFrame.IDENTITY
    private var idleT = 0f

    /**
     * An Animator's rig is its grandparent, and any other owner's rig is its parent; the result is
     * kept only if it is a Model, a BasePart or a WorldModel.
     */
    private fun rigOf(owner: Instance): Instance? =
        owner.parent.let { if (owner.className == "Animator") it?.parent else it }
            ?.takeIf { it.isA("Model") || it.isA("BasePart") || it.className == "WorldModel" }

    private fun buildR6(name: String): Instance = buildR6Rig(name)

    private fun buildJoints(model: Instance, root: Instance) {
        jointOrder.clear(); rigid.clear()
        // Identity sets are used so parts and joints are matched by reference rather than by
        // equals.
        val parts = java.util.Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        parts += model.descendants().filter { it.isA("BasePart") }
        val joints = ArrayList<Joint>()
        for (d in model.descendants()) {
            when {
                d.isA("JointInstance") -> {
                    val a = d.get("Part0") as? Instance; val b = d.get("Part1") as? Instance
                    // A joint is kept only when both ends are distinct parts inside this model.
                    if (a != null && b != null && a in parts && b in parts && a !== b)
                        joints += Joint(d, a, b, d.isA("Motor"), null)
                }
                // Enabled counts as on unless it is exactly false, so a missing property still
                // welds.
                d.className == "WeldConstraint" && d.get("Enabled") != false -> {
                    val a = (d.get("Part0Internal") ?: d.get("Part0")) as? Instance
                    val b = (d.get("Part1Internal") ?: d.get("Part1")) as? Instance
                    if (a != null && b != null && a in parts && b in parts && a !== b)
                        // The weld's fixed offset is p0⁻¹·p1, taken from the parts' current
                        // CFrames at build time.
                        joints += Joint(d, a, b, false,
                            PartData.cframe(a).inverse() * PartData.cframe(b))
                }
            }
        }
        // BFS from the root part; parts it never reaches keep their rigid offsets.
        val reached = java.util.Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        reached += root
        val queue = ArrayDeque<Instance>(); queue += root
        val used = java.util.Collections.newSetFromMap(IdentityHashMap<Joint, Boolean>())
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            // Each joint is used at most once, and a joint whose two ends are both already reached
            // is skipped, so cycles in the joint graph cannot loop. When two joints reach the same
            // part, the one met first wins.
            for (j in joints) {
                if (j in used) continue
                if (j.p0 === cur && j.p1 !in reached) {
                    used += j; reached += j.p1; jointOrder += j to true; queue += j.p1
                } else if (j.p1 === cur && j.p0 !in reached) {
                    used += j; reached += j.p0; jointOrder += j to false; queue += j.p0
                }
            }
        }
        for ((p, off) in offsets) if (p !in reached) rigid[p] = off
    }

    // --- spawn ------------------------------------------------------------

    fun respawn() {
        resetGui(false)
        spawnCharacter()
    }

    /**
     * Does nothing without a humanoid or once dead; otherwise it writes 0 to Health, or to
     * Health_XML when the humanoid has no Health key.
     */
    fun resetCharacter() {
        // zeroes the humanoid's health
        val h = humanoid ?: return
        if (dead) return
        h.set(if (!h.props.containsKey("Health")) "Health_XML" else "Health", 0f)
    }

    // --- input + physics tick ----------------------------------------------

    fun setJumpHeld(down: Boolean) { jumpHeld = down; if (down) jumpRequested = true }
    /**
     * Reads Health_XML before Health, and defaults to 100 when neither is a number.
     */
    private fun health(): Float =
        ((humanoid?.get("Health_XML") ?: humanoid?.get("Health")) as? Number)?.toFloat() ?: 100f

    /**
     * Frame-rate independent easing. For example, at rate 14 and dt 1/60 it covers about 21% of
     * the remaining gap.
     */
    private fun approach(cur: Float, target: Float, rate: Float, dt: Float) =
        cur + (target - cur) * (1f - exp(-rate * dt))

    /**
     * Moves at most maxVel radians per 1/60 s and snaps to the target when within one step. For
     * example, maxVel 0.15 at dt 1/60 gives a step of 0.15.
     */
    private fun motor(name: String, desired: Float, maxVel: Float, dt: Float) {
        val cur = motorAngle[name] ?: 0f
        val step = 60f * maxVel * dt
        motorAngle[name] =
            if (abs(desired - cur) <= step) desired
            else cur + step * sign(desired - cur)
    }

    /**
     * Checks run in priority order. Jumping needs airborne, either a live jump timer or rising
     * faster than 0.5, and airTime under 0.4. FreeFall needs airTime over 0.1, so the first 0.1 s
     * of a walk-off still reads as Running or Standing.
     */
    private fun pose(): String = when {
        seated != null -> "Seated"
        climbing -> "Climbing"
        !grounded && (jumpAnimTime > 0f || vel.y > 0.5f) && airTime < 0.4f -> "Jumping"
        !grounded && airTime > 0.1f -> "FreeFall"
        sqrt(vel.x * vel.x + vel.z * vel.z) > 0.5f -> "Running"
        else -> "Standing"
    }

    // --- default R6 animations -------------------------------------------

    private fun animateR6(dt: Float, pose: String) {
        val speed = sqrt(vel.x * vel.x + vel.z * vel.z)
        // WalkSpeed defaults to 16 and is clamped to at least 1 so the speed ratios below never
        // divide by zero.
        val walk = ((humanoid?.get("WalkSpeed") as? Number)?.toFloat() ?: 16f).coerceAtLeast(1f)
        val amplitude: Float; val frequency: Float; val maxVel: Float
        var climbFudge = 0f
        when (pose) {
            "Seated" -> {
                motor("Right Shoulder", 1.57f, 0.5f, dt)
                motor("Left Shoulder", -1.57f, 0.5f, dt)
                motor("Right Hip", 1.57f, 0.5f, dt)
                motor("Left Hip", -1.57f, 0.5f, dt)
                return
            }
            "FreeFall", "Jumping" -> {
                motor("Right Shoulder", 3.14f, 0.5f, dt)
                motor("Left Shoulder", -3.14f, 0.5f, dt)
                motor("Right Hip", 0f, 0.5f, dt)
                motor("Left Hip", 0f, 0.5f, dt)
                motor("Neck", 0f, 0.3f, dt)
                return
            }
            "Running" -> {
                amplitude = 1f
                // For example, speed 24 with walk 16 gives a ratio of 1.5, so frequency is 13.5
                // and maxVel is 0.225.
                frequency = (speed / walk).coerceIn(0.5f, 1.6f) * 9f
                maxVel = (speed / walk).coerceIn(1f, 1.8f) * 0.15f
            }
            "Climbing" -> { amplitude = 1f; frequency = 9f; climbFudge = 3.14f; maxVel = 0.5f }
            else -> { amplitude = 0.1f; frequency = 1f; maxVel = 0.15f }
        }
        // climbing cycles with vertical speed
        val climbSpeed = if (pose == "Climbing") (abs(vel.y) / (0.7f * walk)).coerceIn(0f, 1.2f) else 1f
        walkT += dt * frequency * climbSpeed
        val desired = sin(walkT) * amplitude
        // climbFudge raises both arms overhead (±π) while climbing, and the hips swing opposite to
        // the arms.
        var rs = desired + climbFudge
        var ls = desired - climbFudge
        val rh = -desired
        val lh = -desired
        // emote overrides (R6 shoulders have no twist axis)
        when (emote) {
            "wave" -> rs = sin(emoteTime * 9f) * 0.45f + 2.6f
            "cheer" -> { rs = sin(emoteTime * 12f) * 0.2f + 3.14f; ls = sin(emoteTime * 12f) * 0.2f + -3.14f }
            "dance" -> { rs = (sin(emoteTime * 5f) * 0.5f + 0.5f) * 2.6f
                ls = (sin(emoteTime * 5f + 3.14f) * 0.5f + 0.5f) * -2.6f }
            "point" -> rs = 1.57f
        }
        // Holding a tool points the right arm forward unless an emote is playing.
        if (equipped != null && emote == null) rs = 1.57f
        // Emotes move the right shoulder at a fixed 0.5 rate; the left shoulder uses that rate
        // only for cheer and dance, which animate it.
        motor("Right Shoulder", rs, if (emote != null) 0.5f else maxVel, dt)
        motor("Left Shoulder", ls, if (emote == "cheer" || emote == "dance") 0.5f else maxVel, dt)
        motor("Right Hip", rh, maxVel, dt)
        motor("Left Hip", lh, maxVel, dt)
        motor("Neck", 0f, 0.3f, dt)
    }

    // --- R15 default animations (per-joint, eased) -------------------------

    private fun setR15(name: String, x: Float, y: Float = 0f, z: Float = 0f, rate: Float, dt: Float) {
        // Each joint stores x, y and z angles, created at zero on first use and each eased
        // independently.
        val cur = r15Pose.getOrPut(name) { floatArrayOf(0f, 0f, 0f) }
        cur[0] = approach(cur[0], x, rate, dt)
        cur[1] = approach(cur[1], y, rate, dt)
        cur[2] = approach(cur[2], z, rate, dt)
    }

    private fun animateR15(dt: Float, pose: String) {
        val speed = sqrt(vel.x * vel.x + vel.z * vel.z)
        val walk = ((humanoid?.get("WalkSpeed") as? Number)?.toFloat() ?: 16f).coerceAtLeast(1f)
        idleT += dt
        val r = 14f
        when (pose) {
            "Seated" -> setR15All(r, dt, 0.35f, 0.35f, 0.6f, 0.6f, 1.57f, 1.57f, -1.57f, -1.57f, 0f,
                0f, r)
            "FreeFall" -> setR15All(r, dt, 2.8f, 2.8f, 0.2f, 0.2f, 0.5f, -0.25f, -0.7f, -0.3f, 0f, 0f,
                8f)
            "Running" -> {
                // Gait speed follows the ratio of speed to WalkSpeed, and the swing amplitude
                // stops growing above 1.2.
                val k = (speed / walk).coerceIn(0.4f, 1.6f)
                walkT += dt * 9f * k
                val s = sin(walkT); val c = cos(walkT)
                val amp = 0.7f * k.coerceAtMost(1.2f)
                // Shoulders and hips swing in opposite phase with sin. Elbows add bend on their
                // backswing half, and knees bend on the cosine halves, a quarter cycle off the
                // hips.
                setR15All(r, dt, -0.6f * s * k.coerceAtMost(1.2f), 0.6f * s * k.coerceAtMost(1.2f),
                    0.25f + 0.2f * max(0f, -s), 0.25f + 0.2f * max(0f, s),
                    amp * s, -amp * s, -0.9f * max(0f, -c), -0.9f * max(0f, c),
                    0.05f, 0.08f * s, 22f)
            }
            "Jumping" -> setR15All(r, dt, 2.4f, 2.4f, 0.4f, 0.4f, 0.35f, -0.1f, -0.5f, -0.2f, 0f, 0f,
                18f)
            "Climbing" -> {
                // Climb cadence scales with vertical speed against 0.7 × WalkSpeed, capped at 1.2.
                walkT += 8f * dt * (abs(vel.y) / (walk * 0.7f)).coerceIn(0f, 1.2f)
                val s = sin(walkT)
                setR15All(r, dt, 2.6f + s * 0.5f, 2.6f - s * 0.5f, 0.6f, 0.6f,
                    0.55f + s * 0.5f, 0.55f - s * 0.5f, -0.8f - s * 0.4f, -0.8f + s * 0.4f, 0f, 0f,
                    20f)
            }
            else -> {
                val a = sin(idleT * 1.6f)
                setR15All(r, dt, 0.04f * a, 0.04f * a, 0.08f, 0.08f, 0f, 0f, 0f, 0f, 0.025f * a, 0f, 8f)
                // Resetting walkT makes the next gait start from sin(0).
                walkT = 0f
            }
        }
        // tool hold pose
        if (equipped != null && emote == null)
            setR15("RightShoulder", 1.57f, 0f, 0f, 20f, dt)
        when (emote) {
            "wave" -> setR15("RightShoulder", 2.4f, 0f, sin(emoteTime * 9f) * 0.3f, 20f, dt)
            "cheer" -> { setR15("RightShoulder", 2.9f, 0f, 0f, 20f, dt); setR15("LeftShoulder", 2.9f, 0f, 0f, 20f, dt) }
            "dance" -> { val s = sin(emoteTime * 5f); setR15("RightShoulder", 1.4f + s, 0f, 0f, 20f, dt)
                setR15("LeftShoulder", 1.4f - s, 0f, 0f, 20f, dt); setR15("Waist", 0f, s * 0.3f, 0f, 20f, dt) }
            "point" -> setR15("RightShoulder", 1.57f, 0f, 0f, 20f, dt)
        }
    }

    // Sets all nine R15 joints at once, eased at the same rate.
    private fun setR15All(
        r: Float, dt: Float,
        rs: Float, ls: Float, re: Float, le: Float,
        rh: Float, lh: Float, rk: Float, lk: Float,
        waistX: Float = 0f, waistY: Float = 0f, rate: Float = r,
    ) {
        setR15("RightShoulder", rs, 0f, 0f, rate, dt)
        setR15("LeftShoulder", ls, 0f, 0f, rate, dt)
        setR15("RightElbow", re, 0f, 0f, rate, dt)
        setR15("LeftElbow", le, 0f, 0f, rate, dt)
        setR15("RightHip", rh, 0f, 0f, rate, dt)
        setR15("LeftHip", lh, 0f, 0f, rate, dt)
        setR15("RightKnee", rk, 0f, 0f, rate, dt)
        setR15("LeftKnee", lk, 0f, 0f, rate, dt)
        setR15("Waist", waistX, waistY, 0f, rate, dt)
    }

    private fun animate(dt: Float) {
        // airTime counts only while truly airborne; climbing and sitting reset it.
        airTime = if (grounded || climbing || seated != null) 0f else airTime + dt
        if (jumpAnimTime > 0f) jumpAnimTime -= dt
        if (emote != null) {
            emoteTime += dt
            // Any emote ends on horizontal movement over 0.5 or on leaving the ground; all but
            // dance also end after 2.5 s.
            if (sqrt(vel.x * vel.x + vel.z * vel.z) > 0.5f || !grounded
                || (emote != "dance" && emoteTime > 2.5f)) emote = null
        }
        val p = pose()
        if (isR15) animateR15(dt, p) else animateR6(dt, p)
        // The animator receives vertical speed while climbing and horizontal speed otherwise.
        val hipH = if (p == "Climbing") abs(vel.y) else sqrt(vel.x * vel.x + vel.z * vel.z)
        animator?.step(dt, p, hipH, equipped != null, emote, jumpAnimTime)
        // smooth facing
        var dff = facing - renderFacing
        // The difference is wrapped into [-π, π] so the turn takes the short way. For example,
        // facing 3.0 against renderFacing −3.0 gives 6.0, which wraps to −0.283.
        while (dff > PI) dff -= (2 * PI).toFloat()
        while (dff < -PI) dff += (2 * PI).toFloat()
        // At rate 18 and dt 1/60, renderFacing closes about 26% of the gap each tick.
        renderFacing += (1f - exp(-18f * dt)) * dff
    }
}
