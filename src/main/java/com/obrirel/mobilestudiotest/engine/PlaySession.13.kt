/*
 * Holds the play-time state of one controlled character (position, velocity, grounded and climbing
 * flags, a pending jump, move targets) and a table of simulated bodies keyed by part identity.
 * Script-facing entry points compare their humanoid argument by reference against the one stored
 * humanoid, so calls for any other humanoid are ignored or answer zero or false. Velocity writes
 * go either to the character's own fields or to the part's Body, which wakes it. End lets contact
 * code read and write velocity, inverse mass and position the same way whether a side is a body,
 * the character or immovable, and the companion assembles a default six-part rig.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.IdentityHashMap
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

// Velocity and movement entry points, small accessors, the nested helper types (action buttons,
// bubbles, chat lines, bodies, debris, joints, script tracks) and the builder for the default R6 rig.
class PlaySession : TreeListener {

    private var climbing = false
    private var dead = false
    private var grounded = false
    /**
     * The single humanoid this session drives; every humanoid entry point tests it with ===, so an
     * equal-looking but distinct instance counts as foreign.
     */
    private var humanoid: Instance? = null
    private var jumpRequested = false
    private var moveToTarget: Vector3? = null
    private var scriptMoveDir: Vector3? = null
    private var time = 0.0
    /**
     * The character's position and velocity live here rather than in its parts; End writes these
     * when the character is one side of a contact.
     */
    private var pos: Vector3 = Vector3.ZERO
    private var vel: Vector3 = Vector3.ZERO
    private var lastDir: Vector3 = Vector3.ZERO
    /**
     * Keyed by reference, not equals, so two distinct parts that compare equal still get separate
     * entries.
     */
    private val bodyOf = IdentityHashMap<Instance, Body>()

    /**
     * For the character, any upward velocity clears grounded and climbing at once, so isGrounded
     * answers false straight after. For other parts the Body is woken and its rest timer reset; a
     * part with no Body is silently ignored.
     */
    fun setVelocity(p: Instance, v: Vector3) {
        if (isCharacterPart(p)) {
            vel = v; if (v.y > 0f) { grounded = false; climbing = false }
        } else bodyOf[p]?.let { it.vel = v; it.sleeping = false; it.restTime = 0f }
    }

    /**
     * Gives the last movement direction only for the controlled humanoid, otherwise ZERO.
     */
    fun moveDirection(h: Instance): Vector3 = if (h === humanoid) lastDir else Vector3.ZERO

    fun isGrounded(h: Instance): Boolean = h === humanoid && grounded

    /**
     * Only records the request; repeated calls before it is acted on do not stack.
     */
    fun jump(h: Instance) {
        if (h === humanoid) jumpRequested = true
    }

    /**
     * A later call replaces any earlier target.
     */
    fun moveTo(h: Instance, target: Vector3) {
        if (h === humanoid) moveToTarget = target
    }

    fun scriptMove(h: Instance, dir: Vector3) {
        if (h === humanoid) scriptMoveDir = dir
    }

    val isDead: Boolean get() = dead

    /**
     * Example: max3(1f, 5f, 3f) compares 5 with 3, then 1 with 5, giving 5.
     */
    fun max3(a: Float, b: Float, c: Float): Float = Math.max(a, Math.max(b, c))

    class ActionButton(val name: String, val fn: LuaValue, var title: String)

    /**
     * A mass of 1 gives an inverse mass of 1 in End; min and max hold a box whose presence hasBox
     * records.
     */
    private class Body(val parts: List<Instance>, var vel: Vector3) {
        var hasBox: Boolean = false
        var restTime: Float = 0f
        var sleeping: Boolean = false
        var mass: Float = 1f
        var friction: Float = 0.3f
        var elasticity: Float = 0.5f
        var min: Vector3 = Vector3.ZERO
        var max: Vector3 = Vector3.ZERO
    }

    class Bubble(val part: Instance, val text: String, var age: Float = 0f)

    /**
     * time defaults to milliseconds since the epoch, taken when the line is constructed.
     */
    class ChatLine(
        val from: String?,
        val text: String,
        val color: Int,
        val system: Boolean,
        val time: Long = System.currentTimeMillis(),
    )

    companion object {
        fun buildR6Rig(name: String): Instance {
            val m = InstanceFactory.create("Model")
            m.name = name
            val yellow = Color3.fromRGB(245, 205, 48)
            val blue = Color3.fromRGB(13, 105, 172)
            val green = Color3.fromRGB(164, 189, 71)

            // Parts are placed by translation alone, so each offset is relative to the model
            // origin.
            fun part(n: String, size: Vector3, off: Vector3, color: Color3, transparent: Boolean = false): Instance {
                val p = InstanceFactory.create("Part")
                p.name = n
                p.set("size", size, false)
                p.set("CFrame", CFrame.at(off), false)
                p.set("Color3uint8", color, false)
                p.set("Material", EnumValue(256), false)
                for (s in listOf("TopSurface", "BottomSurface", "LeftSurface", "RightSurface", "FrontSurface", "BackSurface")) {
                    p.set(s, EnumValue(0), false)
                }
                // Only the torso and head collide; limbs pass through
                p.set("CanCollide", n == "Torso" || n == "Head", false)
                // This runs after the name rule, so a transparent part never collides even if
                // named Torso or Head.
                if (transparent) {
                    p.set("Transparency", 1f, false)
                    p.set("CanCollide", false, false)
                }
                p.attachRaw(m)
                return p
            }

            // The joint is parented to the given instance, not to the model.
            fun motor(n: String, p0: Instance, p1: Instance, c0: CFrame, c1: CFrame, parent: Instance) {
                val j = InstanceFactory.create("Motor6D")
                j.name = n
                j.set("Part0", p0, false)
                j.set("Part1", p1, false)
                j.set("C0", c0, false)
                j.set("C1", c1, false)
                j.set("MaxVelocity", 0.1f, false)
                j.attachRaw(parent)
            }

            // Root and torso share size and origin; the head's 1.5 is the torso's half height 1
            // plus the head's half height 0.5, and the legs' -2 is the torso's half height plus a
            // leg's.
            val root = part("HumanoidRootPart", Vector3(2f, 2f, 1f), Vector3.ZERO, blue, true)
            val torso = part("Torso", Vector3(2f, 2f, 1f), Vector3.ZERO, blue)
            val head = part("Head", Vector3(2f, 1f, 1f), Vector3(0f, 1.5f, 0f), yellow)
            val mesh = InstanceFactory.create("SpecialMesh")
            mesh.name = "Mesh"
            mesh.set("MeshType", EnumValue(0), false)
            mesh.set("Scale", Vector3(1.25f, 1.25f, 1.25f), false)
            mesh.attachRaw(head)
            val face = InstanceFactory.create("Decal")
            face.name = "face"
            face.set("Texture", "rbxasset://textures/face.png", false)
            face.set("Face", EnumValue(5), false)
            face.attachRaw(head)
            val la = part("Left Arm", Vector3(1f, 2f, 1f), Vector3(-1.5f, 0f, 0f), yellow)
            val ra = part("Right Arm", Vector3(1f, 2f, 1f), Vector3(1.5f, 0f, 0f), yellow)
            val ll = part("Left Leg", Vector3(1f, 2f, 1f), Vector3(-0.5f, -2f, 0f), green)
            val rl = part("Right Leg", Vector3(1f, 2f, 1f), Vector3(0.5f, -2f, 0f), green)

            // half is a quarter turn in radians; upright turns a quarter about X and then a half
            // turn about Y.
            val half = 1.5707964f
            val upright = CFrame.rx(half).times(CFrame.ry(3.1415927f))
            // Identical C0 and C1 make the torso sit exactly on the root.
            motor("RootJoint", root, torso, upright, upright, root)
            // C0 sits at the torso top (y 1) and C1 at the head bottom (y -0.5), so the head
            // centre lands 1.5 above the torso, matching where it was placed.
            motor(
                "Neck", torso, head,
                CFrame.at(Vector3(0f, 1f, 0f)).times(upright),
                CFrame.at(Vector3(0f, -0.5f, 0f)).times(upright), torso
            )
            motor(
                "Right Shoulder", torso, ra,
                CFrame.at(Vector3(1f, 0.5f, 0f)).times(CFrame.ry(half)),
                CFrame.at(Vector3(-0.5f, 0.5f, 0f)).times(CFrame.ry(half)), torso
            )
            // Left-side joints mirror the right: X offsets and the Y turn change sign.
            motor(
                "Left Shoulder", torso, la,
                CFrame.at(Vector3(-1f, 0.5f, 0f)).times(CFrame.ry(-half)),
                CFrame.at(Vector3(0.5f, 0.5f, 0f)).times(CFrame.ry(-half)), torso
            )
            motor(
                "Right Hip", torso, rl,
                CFrame.at(Vector3(1f, -1f, 0f)).times(CFrame.ry(half)),
                CFrame.at(Vector3(0.5f, 1f, 0f)).times(CFrame.ry(half)), torso
            )
            motor(
                "Left Hip", torso, ll,
                CFrame.at(Vector3(-1f, -1f, 0f)).times(CFrame.ry(-half)),
                CFrame.at(Vector3(-0.5f, 1f, 0f)).times(CFrame.ry(-half)), torso
            )

            // These colours repeat the ones given to the parts above.
            val bc = InstanceFactory.create("BodyColors")
            bc.name = "Body Colors"
            for (k in listOf("HeadColor3", "LeftArmColor3", "RightArmColor3")) bc.set(k, yellow, false)
            bc.set("TorsoColor3", blue, false)
            for (k in listOf("LeftLegColor3", "RightLegColor3")) bc.set(k, green, false)
            bc.attachRaw(m)

            // The Animator is parented under the humanoid, not the model.
            val hum = InstanceFactory.create("Humanoid")
            hum.set("RigType", EnumValue(0), false)
            hum.attachRaw(m)
            InstanceFactory.create("Animator").attachRaw(hum)
            return m
        }
    }

    private class Debris(val part: Instance, var vel: Vector3, var spin: Vector3)

    // One side of a contact: a simulated body, the character, or something immovable
    private inner class End(val part: Instance?) {
        /**
         * Looked up once at construction; a later change to bodyOf is not seen by this End.
         */
        val body: Body? = part?.let { bodyOf[it] }
        /**
         * A part with its own Body is never treated as the character, even if it also passes
         * isCharacterPart.
         */
        val isChar: Boolean = body == null && part != null && isCharacterPart(part)

        // The character counts as a body of mass 15
        val invMass: Float
            get() = if (body != null) 1f / body.mass else if (isChar) 0.06666667f else 0f

        /**
         * An immovable side reads as ZERO and discards writes.
         */
        var v: Vector3
            get() = body?.vel ?: if (isChar) this@PlaySession.vel else Vector3.ZERO
            set(x) {
                if (body != null) {
                    body.vel = x; body.sleeping = false; body.restTime = 0f
                } else if (isChar) {
                    this@PlaySession.vel = x
                }
            }

        /**
         * A body shifts every one of its parts by d and wakes; the character shifts pos; an
         * immovable side does nothing.
         */
        fun move(d: Vector3) {
            if (body != null) {
                for (p in body.parts) p.set("CFrame", PartData.cframe(p).plus(d), false)
                body.sleeping = false
                body.restTime = 0f
            } else if (isChar) {
                pos = pos.plus(d)
            }
        }
    }

    private class Joint(val inst: Instance, val p0: Instance, val p1: Instance, val motor: Boolean, val fixed: CFrame?) {
        val name: String get() = inst.name
    }

    private class RigJoint(val inst: Instance, val p0: Instance, val p1: Instance, val motor: Boolean, val fixed: CFrame?)

    /**
     * Reads fall back to zero until a track exists, so they are usable before playback starts.
     */
    inner class ScriptTrack(val rig: Instance, private val id: Long?, private val inline: AnimClip?, val table: LuaTable) {
        var track: AnimPlayer.Track? = null
        var wantPlay: Boolean = false
        var fade: Float = 0.1f
        var weight: Float = 1f
        var speed: Float = 1f
        var looped: Boolean? = null
        var priority: Int? = null
        var loopsSeen: Int = 0

        // An inline clip wins over a library lookup by id
        val clip: AnimClip? get() = inline ?: id?.let { AnimLibrary.get(it) }

        /**
         * Reflects the requested state, not whether the track is actually running.
         */
        val isPlaying: Boolean get() = wantPlay
        val length: Float get() = clip?.length ?: 0f
        val time: Float get() = track?.time ?: 0f
        val weightNow: Float get() = track?.weight ?: 0f
        /**
         * Drops to 0 once stopped, so the requested weight is zero for a stopped track.
         */
        val weightTarget: Float get() = if (wantPlay) weight else 0f
    }
}
