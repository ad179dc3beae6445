/*
 * Simulates a play-mode character against the data model. Each step reads Humanoid and service
 * properties and turns stick, script or MoveTo input into a horizontal direction. It then handles
 * death, respawn, seats, climbing and jumping, and integrates velocity in sub-steps while pushing
 * the character's box out of nearby parts. Collision candidates come from a uniform spatial hash
 * of part AABBs, with oversized parts in a separate list and character bodies checked by their own
 * boxes. State such as pos, vel, grounded and the jump flags persists between steps, and query
 * only finds a part in the cells recorded when it was last inserted.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import org.luaj.vm2.LuaValue

/**
 * Holds one player's character simulation and the spatial index used to collide it with the
 * workspace.
 */
class PlaySession(
    private val dm: DataModel,
    private val studio: Studio,
    private val rt: LuaRuntime,
) : TreeListener {

    // --- character state ---
    private var humanoid: Instance? = null
    private var hrp: Instance? = null
    private var character: Instance? = null
    private var player: Instance? = null
    private var equipped: Instance? = null

    private var pos = Vector3.ZERO
    private var vel = Vector3.ZERO
    private var lastDir = Vector3.ZERO
    private var facing = 0f
    private var camYaw = 0f
    /**
     * Compared by value each step; any difference means another writer moved the root part since
     * writeCharacter last ran.
     */
    private var lastWritten: CFrame? = null  // last root CFrame we wrote (to spot external reposition)
    private var renderFacing = 0f
    private var scriptMoveDir: Vector3? = null
    private var moveToTarget: Vector3? = null
    private var controlsEnabled = true
    private var emote: String? = null
    private var jumpAnimTime = 0f
    private var grounded = false
    private var jumpHeld = false          // jump button currently held
    private var jumpRequested = false     // a press is waiting to be consumed on landing
    private var shiftLock = false
    private var dead = false
    private var deadTimer = 0f
    private val debris = ArrayList<Debris>()  // ragdolling limbs after death
    // Character's own AABB dimensions.
    private var charMinY = -1.5f      // bottom offset from pos.y
    private var charMaxY = 1.0f       // top offset from pos.y
    private var charHalfXZ = 0.45f    // horizontal half extent
    private var climbing = false
    private var firstPerson = false
    private var seated: Instance? = null

    /** Advance physics and write the character CFrame. */
    private fun stepCharacter(dt: Float) {
        // Without both a root part and a humanoid, nothing is simulated this step.
        val root = hrp ?: return
        val hum = humanoid ?: return

        // Character model removed — start the respawn timer once.
        if ((character?.parent == null || root.parent == null) && !dead) {
            dead = true
            deadTimer = respawnTime()
        }

        // Death detected from the current health.
        if (!dead && health() <= 0f) {
            dead = true
            deadTimer = respawnTime()
            leaveSeat(false)
            rt.fire(hum, "Died")
            setState("Dead", 15)
            OutputLog.info("${player?.name} died")
            // Only an explicit false for BreakJointsOnDeath skips breakApart; a missing value
            // still breaks the character apart.
            if (hum.get("BreakJointsOnDeath") != false) breakApart()
        }
        if (dead) {
            stepDebris(dt)
            deadTimer -= dt
            // When CharacterAutoLoads is false the timer keeps running below zero and no respawn
            // happens until that property changes.
            if (deadTimer <= 0f) {
                val players = dm.findService("Players")
                if (players?.get("CharacterAutoLoads") != false) {
                    debris.clear()
                    respawn()
                }
            }
            return // the dead character no longer moves
        }

        // The root was moved by something other than us: take over its new position.
        val cf = PartData.cframe(root)
        val lw = lastWritten
        // A seated character is positioned by its seat, so a differing root CFrame is not treated
        // as an external move then.
        if (lw != null && cf != lw && seated == null) {
            pos = cf.position
            vel = Vector3.ZERO
            val lv = cf.lookVector
            // A nearly vertical look vector gives no usable yaw, so facing is left unchanged in
            // that case.
            if (abs(lv.y) < 0.99f) { facing = atan2(-lv.x, -lv.z); renderFacing = facing }
        }

        // Humanoid.Sit = false leaves the seat.
        if (hum.get("Sit") == false && seated != null) leaveSeat(false)

        val walkSpeed = (hum.get("WalkSpeed") as? Number)?.toFloat() ?: 16f
        val gravity = getGravity()
        // Example: with gravity 196.2 and JumpHeight 7.2, the launch speed is sqrt(2 × 196.2 ×
        // 7.2) ≈ 53.2.
        val jumpPower = if (hum.get("UseJumpPower") == false) {
            val jumpHeight = (hum.get("JumpHeight") as? Number)?.toFloat() ?: 7.2f
            sqrt(2f * gravity * jumpHeight)
        } else (hum.get("JumpPower") as? Number)?.toFloat() ?: 50f

        // Camera-relative move direction.
        val camFwd = Vector3(-sin(camYaw), 0f, -cos(camYaw))
        val camRight = Vector3(cos(camYaw), 0f, -sin(camYaw))
        var dir = if (controlsEnabled) camRight.times(studio.moveX)
            .plus(camFwd.times(-studio.moveY)) else Vector3.ZERO
        // Diagonal stick input (1,1) would have magnitude 1.41; normalising caps walking speed at
        // walkSpeed.
        if (dir.magnitude > 1f) dir = dir.unit

        val smd = scriptMoveDir
        if (smd != null && smd.magnitude > 0.01f) {
            // A script-set move direction replaces player input entirely, with its vertical part
            // dropped.
            dir = Vector3(smd.x, 0f, smd.z).let { if (it.magnitude > 1f) it.unit else it }
        }

        val mtt = moveToTarget
        if (mtt != null) {
            val toTarget = Vector3(mtt.x - pos.x, 0f, mtt.z - pos.z)
            val dist = toTarget.magnitude
            // Arrival is judged only horizontally, so a target above or below still completes
            // within 1.2 studs.
            if (dist < 1.2f) {
                moveToTarget = null
                rt.fire(hum, "MoveToFinished", LuaValue.TRUE)
            } else if (dir.magnitude < 0.05f) {
                dir = toTarget.unit
            }
        }

        lastDir = dir
        if (seated != null) {
            // Seated: only a jump gets the character out of the seat.
            if (jumpRequested) leaveSeat(true) else { writeCharacter(dt); return }
        }
        // Wall probes are skipped when standing still and not climbing, because no climb can start
        // then.
        val hits = if (climbing || dir.magnitude > 0.1f) frontHits() else emptyList()
        val facingVec = facingVec()
        // The climb starts only when input points within about 73° of the facing direction, since
        // the dot product must exceed 0.3.
        val movingTowardWall = dir.magnitude > 0.1f && dir.unit.dot(facingVec) > 0.3f
        if (climbing) {
            if (jumpRequested) { // jump off the wall
                climbing = false
                vel = Vector3(-facingVec.x * 25f, jumpPower * 0.6f, -facingVec.z * 25f)
                // Resetting to jumpHeld instead of false lets a held button keep its request for
                // the next landing.
                jumpRequested = jumpHeld
                setState("Jumping", 3)
                rt.fire(hum, "Jumping", LuaValue.TRUE)
            } else if (!canClimb(hits, true)) {
                climbing = false // hit the top / wall gone
                // Reaching the top while climbing upward pops the character forward and up so it
                // clears the ledge.
                if (vel.y > 0f) vel = Vector3(facingVec.x * 8f, 22f, facingVec.z * 8f)
                setState("Freefall", 5)
            }
        } else if (movingTowardWall && canClimb(hits, false) && (grounded || vel.y < 5f)) {
            climbing = true
            setState("Climbing", 12)
        }
        if (climbing) {
            val along = if (dir.magnitude > 0.05f) dir.dot(facingVec) else 0f
            val climbSpeed = 0.7f * walkSpeed * along
            // The small push along facing keeps the box pressed against the wall so the next
            // frontHits still finds it.
            vel = Vector3(facingVec.x * 2f, climbSpeed, facingVec.z * 2f)
            if (abs(climbSpeed) > 0.1f) rt.fire(hum, "Climbing", LuaValue.valueOf(climbSpeed.toDouble()))
            grounded = false // climbing is its own vertical state
        } else {
            var v = dir.times(walkSpeed)
            // Horizontal velocity is replaced every step with no acceleration, while vertical
            // velocity accumulates gravity.
            vel = Vector3(v.x, vel.y - gravity * dt, v.z)
            // A script setting Humanoid.Jump requests a jump too.
            if (hum.get("Jump") == true) { jumpRequested = true; hum.set("Jump", false, false) }
            if (jumpRequested && grounded) {
                vel = Vector3(vel.x, jumpPower, vel.z)
                grounded = false
                jumpAnimTime = 0.3f
                emote = null                  // jumping interrupts an emote
                setState("Jumping", 3)
                rt.fire(hum, "Jumping", LuaValue.TRUE)
            }
        }
        // A press made while airborne stays pending only while the button is held.
        jumpRequested = jumpHeld // a held jump re-triggers by itself on landing

        // Shift Lock and first person make the character face the camera; otherwise face motion.
        val facingCam = shiftLock || firstPerson
        if (!climbing) {
            when {
                facingCam -> facing = camYaw
                dir.magnitude > 0.05f && hum.get("AutoRotate") != false ->
                    facing = atan2(-dir.x, -dir.z)
            }
        }

        // Integrate in sub-steps so the box doesn't tunnel through walls.
        val speed = vel.magnitude
        // Example: speed 50 and dt 0.05 move 2.5 studs, giving ceil(2.5/0.6) = 5 sub-steps of 0.01
        // s; more than 7.2 studs in one step is still capped at 12.
        val steps = ceil(speed * dt / 0.6f).toInt().coerceIn(1, 12)
        val sdt = dt / steps
        val wasGrounded = grounded
        // collideCharacter sets grounded again only if some sub-step touches walkable ground, so
        // walking off an edge clears it.
        grounded = false
        for (i in 0 until steps) {
            pos = pos.plus(vel.times(sdt))
            collideCharacter()
        }
        if (climbing) grounded = false
        if (!wasGrounded && grounded) {
            setState("Landed", 7); setState("Running", 8)
        } else if (wasGrounded && !grounded && !climbing && vel.y <= 0f) {
            setState("Freefall", 5)
            rt.fire(hum, "FreeFalling", LuaValue.TRUE)
        }
        trySit(dt)
        // Workspace.FallenPartsDestroyHeight (default -500).
        val workspace = dm.workspace
        val fallY = (workspace.get("FallenPartsDestroyHeight") as? Number)?.toFloat() ?: -500f
        // Writes whichever of the two health keys the humanoid actually carries, so the next
        // step's health check sees zero.
        if (pos.y < fallY) hum.set(if (hum.props.containsKey("Health")) "Health" else "Health_XML", 0f)
        writeCharacter(dt)
    }

    private fun respawnTime(): Float {
        // Read Players.RespawnTime live so game.Players.RespawnTime = X takes effect.
        val players = dm.findService("Players")
        // Falls back to 5 seconds when the service or property is missing or not a number.
        return (players?.get("RespawnTime") as? Number)?.toFloat() ?: 5f
    }

    /**
     * Returns the box centre first and its half extents second, not the min and max corners.
     */
    private fun charBox(): Pair<Vector3, Vector3> {
        val center = Vector3(pos.x, pos.y + (charMinY + charMaxY) / 2f, pos.z)
        val half = Vector3(charHalfXZ, (charMaxY - charMinY) / 2f, charHalfXZ)
        return center to half
    }

    private fun collideCharacter() {
        // Up to three passes, each resolving only the first contact found, then rebuilding the box
        // and querying again at the new position.
        repeat(3) {
            val (cMin, cMax) = charBox()
            val shape = Geometry.aabbShape(cMin, cMax)
            var hitAny = false
            // cMin and cMax here hold the centre and half extents, so minus and plus give the
            // box's lower and upper corners.
            for (part in query(cMin.minus(cMax), cMin.plus(cMax), withBodies = true)) {
                if (part.get("CanCollide") == false) continue
                // Parts of the character itself never push the character.
                if (isCharacterPart(part)) continue
                val (dir, depth) = Geometry.contact(shape, cMin.minus(cMax), cMin.plus(cMax), part) ?: continue
                val len = dir.magnitude
                if (len < 1e-4f) continue
                val n = dir.div(len) // push direction (character → away)
                if (n.y > 0.55f) {
                    // Walkable slope: rise up along it onto the surface.
                    pos = Vector3(pos.x, pos.y + len / n.y, pos.z)
                    if (vel.y < 0f) vel = Vector3(vel.x, 0f, vel.z)
                    grounded = true
                } else if (n.y < -0.55f) {
                    // A downward normal means a ceiling; upward velocity is cancelled so the jump
                    // ends there.
                    pos = pos.plus(dir)
                    if (vel.y > 0f) vel = Vector3(vel.x, 0f, vel.z)
                } else {
                    // Low ledge: step up onto it while walking; otherwise push out horizontally.
                    val footY = cMin.y - cMax.y
                    val rise = depth - footY
                    // Stepping is allowed only for rises up to 2.1, when not moving up faster than
                    // 1 and not climbing; the extra 0.01 lifts the box clear of the ledge.
                    if (rise > 0f && rise <= 2.1f && vel.y <= 1f && !climbing) {
                        pos = Vector3(pos.x, pos.y + rise + 0.01f, pos.z)
                    } else {
                        // Only the horizontal part of the push is applied, so a wall never lifts
                        // or sinks the character.
                        pos = pos.plus(Vector3(dir.x, 0f, dir.z))
                    }
                }
                hitAny = true
                break
            }
            // A pass with no contact means the box is free and later passes would find nothing
            // either.
            if (!hitAny) return
        }
    }

    private fun isCharacterPart(p: Instance): Boolean {
        val ch = character ?: return false
        return p.isDescendantOf(ch)
    }

    /** In first person the character's own parts are hidden, except those of the equipped item. */
    fun hiddenInFirstPerson(p: Instance): Boolean {
        if (!firstPerson) return false
        val ch = character ?: return false
        if (!p.isDescendantOf(ch)) return false
        val eq = equipped
        // With nothing equipped, every descendant of the character is hidden.
        return eq == null || !p.isDescendantOf(eq)
    }

    private val bodies = ArrayList<Body>()

    // ---- spatial grid: parts hashed into cells → character picks nearby AABB candidates ----
    private val grid = HashMap<Long, ArrayList<Instance>>()
    private val cellsOf = IdentityHashMap<Instance, LongArray>()
    private val bigParts = ArrayList<Instance>()
    private val CELL = 15f

    /**
     * Packs each cell coordinate into 21 bits of one Long; masking stores negative cells in two's
     * complement, so x = -1 becomes 0x1FFFFF in the top field.
     */
    private fun cellKey(x: Int, y: Int, z: Int): Long =
        (x.toLong() and 0x1FFFFFL shl 42) or (y.toLong() and 0x1FFFFFL shl 21) or (z.toLong() and 0x1FFFFFL)

    /**
     * Returns min cell x,y,z then max cell x,y,z; with CELL 15, an AABB from 0 to 29 on an axis
     * covers cells 0 and 1.
     */
    private fun cellRange(a: Vector3, b: Vector3): IntArray {
        return intArrayOf(
            floor(a.x / CELL).toInt(), floor(a.y / CELL).toInt(), floor(a.z / CELL).toInt(),
            floor(b.x / CELL).toInt(), floor(b.y / CELL).toInt(), floor(b.z / CELL).toInt())
    }

    private fun insertGrid(p: Instance) {
        val (mn, mx) = Geometry.partAabb(p)
        val r = cellRange(mn, mx)
        val cellCount = (r[3] - r[0] + 1).toLong() * (r[4] - r[1] + 1) * (r[5] - r[2] + 1)
        // Parts covering more than 512 cells, e.g. 9×9×9, go to bigParts, and the empty key array
        // later marks them as big for removeGrid.
        if (cellCount > 512L) { bigParts.add(p); cellsOf[p] = LongArray(0); return }
        val keys = LongArray(cellCount.toInt())
        var n = 0
        for (x in r[0]..r[3]) for (y in r[1]..r[4]) for (z in r[2]..r[5]) {
            val k = cellKey(x, y, z)
            // The same part is added once to every cell its AABB touches.
            grid.getOrPut(k) { ArrayList(4) }.add(p)
            keys[n++] = k
        }
        cellsOf[p] = keys
    }

    private fun removeGrid(p: Instance) {
        // A part that was never inserted has no keys and is ignored.
        val keys = cellsOf.remove(p) ?: return
        // Only big parts have an empty key array, because any inserted part covers at least one
        // cell.
        if (keys.isEmpty()) bigParts.remove(p)
        for (k in keys) grid[k]?.remove(p)
    }

    private fun updateGrid(p: Instance) { removeGrid(p); insertGrid(p) }

    /** Parts whose AABB overlaps the box a..b, deduplicated; character bodies too when [withBodies]. */
    private fun query(a: Vector3, b: Vector3, withBodies: Boolean = false): List<Instance> {
        val r = cellRange(a, b)
        val seen = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        val out = ArrayList<Instance>()
        // Big parts are candidates for every query, since they have no cell entries.
        for (p in bigParts) if (seen.add(p)) out.add(p)
        // Oversized regions skip the per-cell scan.
        val cells = (r[3] - r[0] + 1).toLong() * (r[4] - r[1] + 1) * (r[5] - r[2] + 1)
        // Above 4096 cells the query returns only big parts and bodies, all of which are still
        // checked by the filter below.
        if (cells <= 4096L) for (x in r[0]..r[3]) for (y in r[1]..r[4]) for (z in r[2]..r[5]) {
            grid[cellKey(x, y, z)]?.forEach { p -> if (seen.add(p)) out.add(p) }
        }
        if (withBodies) for (b2 in bodies) {
            // Bodies without a box always contribute their parts; those with one must overlap the
            // query within a 0.5 margin.
            if (!b2.hasBox || Geometry.aabbOverlap(a, b, b2.min, b2.max, 0.5f))
                b2.parts.forEach { if (seen.add(it)) out.add(it) }
        }
        // Keep only parts whose own AABB actually overlaps the query box.
        return out.filter {
            val (mn, mx) = Geometry.partAabb(it)
            Geometry.aabbOverlap(a, b, mn, mx, 0.05f)
        }
    }

}
