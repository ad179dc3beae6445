/*
 * Builds the player's character for Play mode and places it in the Workspace. spawnCharacter
 * removes any previous character and chooses a template: a saved playtest avatar, a model marked
 * to play as, StarterCharacter, or a built R6 or R15 rig. It then records each part's offset from
 * the root and the rig's bounds, and builds the joint list. Finally it places and faces the
 * character, parents it and fires the player's character events. loadCharacterTemplate and
 * makePlayAs fill playAsTemplate and playAsYaw for spawnCharacter to read. playAsYaw and
 * studio.playHereAt are each used only once.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min

/**
 * Holds at most one character at a time, and every spawn resets the per-character fields below.
 */
class PlaySession(
    private val studio: Studio,
    private val dataModel: DataModel,
    private val luaRuntime: LuaRuntime,
) : TreeListener {

    /**
     * spawnCharacter does nothing while player is null; the other three are assigned together near
     * the end of each spawn.
     */
    private var player: Instance? = null
    private var humanoidRootPart: Instance? = null
    private var humanoid: Instance? = null
    private var character: Instance? = null

    /**
     * First assigned in spawnCharacter, so reading them before a spawn throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pos: Vector3
    private lateinit var vel: Vector3
    private var facing = 0f        // where the character looks
    private var camYaw = 0f        // camera yaw
    private var renderFacing = 0f
    private var charMinY = 0f // character bounds relative to its root
    private var charMaxY = 0f
    /**
     * Starts at 0.5 and is never set below it; spawnCharacter caps it at 1.2.
     */
    private var charHalfXZ = 0.5f
    private var climbing = false
    private var yawTarget = 0f     // target for facing
    /**
     * Keyed by object identity rather than equals. It is cleared and refilled on every spawn, and
     * the root itself maps to the identity offset.
     */
    private val offsets = IdentityHashMap<Instance, CFrame>() // part offset relative to root

    /**
     * Set at the end of every spawn.
     */
    private var physicsDirty = false

    /**
     * name reads the joint instance each time, so a rename shows through.
     */
    private class Joint(val inst: Instance, val p0: Instance, val p1: Instance, val motor: Boolean, val fixed: CFrame?) {
        val name get() = inst.name
    }
    /**
     * Refilled by buildJoints on each spawn; whether any entry is a motor decides if an animator
     * is made.
     */
    private val jointOrder = ArrayList<Pair<Joint, Boolean>>()
    private var animator: DefaultAnimate? = null
    // The tool currently equipped in Play mode.
    private var equipped: Instance? = null
    // Whether the character's rig is R15.
    private var isR15 = false
    // Set while the character is dead; cleared on respawn.
    private var dead = false
    private var emote: String? = null
    // Avatar version applied to the current character; -1 while none is.
    private var avatarApplied = -1
    /**
     * Both maps are cleared on every spawn, so poses never carry over to a new rig.
     */
    private val motorAngle = HashMap<String, Float>()
    private val r15Pose = HashMap<String, FloatArray>()

    // ---- Character setup ------------------------------------------------------------------

    fun spawnCharacter() {
        // Without a player there is nothing to spawn for, and no state is touched.
        val p = player ?: return
        character?.let {
            // CharacterRemoving fires while the outgoing character is still in the tree.
            luaRuntime.fire(p, "CharacterRemoving", luaRuntime.wrap(it))
            // A tool equipped inside the old character goes with it.
            equipped?.let { t -> if (t.isDescendantOf(it)) { equipped = null } }
            it.destroy()
        }
        leaveSeat(false)
        climbing = false
        // A saved playtest avatar model (File → Playtest Avatar) becomes the template.
        if (playAsTemplate == null) {
            Avatar.current?.character?.let { loadCharacterTemplate(it) }
        }
        // Otherwise a model marked to "play as" in the Workspace does.
        if (playAsTemplate == null) {
            dataModel.workspace.descendants()
                .firstOrNull { it.attributes["__MobileStudioPlayAs"] == true }
                ?.let { makePlayAs(it) }
        }
        // StarterCharacter replaces the default rig when it has a HumanoidRootPart and a
        // Humanoid; a partial one falls back to the default rig.
        var starter: Instance? = playAsTemplate
            ?: dataModel.findService("StarterPlayer")?.findFirstChild("StarterCharacter")
        // A StarterCharacter needs both a HumanoidRootPart child and a Humanoid child to count as
        // custom.
        val custom = starter != null &&
            starter.findFirstChild("HumanoidRootPart") != null &&
            starter.findFirstChildOfClass("Humanoid") != null
        // Stays -1 unless an avatar is actually applied below. CharacterAppearanceLoaded depends
        // on this value.
        avatarApplied = -1
        // File templates carry their own clothes (or none).
        dressable = !custom && (dataModel.findService("StarterPlayer")?.get("LoadCharacterAppearance") != false)
        // The user's avatar, unless it is a saved character model.
        val av = Avatar.current?.takeIf { it.character == null }
        // Published-game AvatarType overrides the user's body type; 2 = follow the user.
        val r15 = wantR15(av)
        // No spec when the character isn't dressable, or when the user has no avatar, or only a
        // saved character model.
        val spec = if (!dressable || av == null) null else {
            // With avatar type 2 the avatar is used as it is; otherwise it is fitted to the
            // game's rig and scale ranges.
            if (gameAvatarType() == 2) av else av.forRig(r15, clampScales(av.scales))
        }
        val model = when {
            // The clone takes the player's name, like the built rigs.
            custom -> starter!!.cloneTree().also { it.name = p.name }
            r15 -> Avatar.buildR15(p.name, spec ?: Avatar.Spec(
                Avatar.CLASSIC_COLORS, null, null, null, null, emptyList(), "Default", true))
            else -> buildR6(p.name)
        }
        if (spec != null) {
            if (!r15) Avatar.applyTo(model, spec) // R15 bakes its own clothes in buildR15
            avatarApplied = Avatar.version
        } else if (dressable && Avatar.current?.character != null) avatarApplied = Avatar.version
        val root = model.findFirstChild("HumanoidRootPart")!!
        val hum = model.findFirstChildOfClass("Humanoid")!!
        model.set("PrimaryPart", root, false)
        // R15 is detected either by RigType value 1 or by the presence of an UpperTorso, so either
        // one alone is enough.
        isR15 = (hum.get("RigType") as? EnumValue)?.value == 1
                || model.findFirstChild("UpperTorso") != null

        // Capture part offsets relative to the root.
        offsets.clear()
        // Each offset is rootCf⁻¹ × partCf, taken from this single snapshot of the root.
        val rootCf = PartData.cframe(root)
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var half = 0.5f
        for (part in model.descendants()) {
            if (!part.isA("BasePart")) continue
            val off = rootCf.inverse() * PartData.cframe(part)
            offsets[part] = off
            part.set("Anchored", true, false)
            val sz = PartData.size(part)
            val corners = Geometry.worldAabb(off, sz)
            minY = min(minY, corners.first.y)
            maxY = max(maxY, corners.second.y)
            half = max(half, max(-corners.first.x, max(corners.second.x, max(-corners.first.z, corners.second.z))).coerceAtMost(2.5f))
        }
        charMinY = minY
        charMaxY = maxY
        charHalfXZ = half.coerceAtMost(1.2f)

        // Joint graph for the new rig.
        buildJoints(model, root)

        // Find a spawn location from the Workspace
        val spawn = dataModel.workspace.descendants().firstOrNull {
            // A missing or null Enabled still counts as enabled; only an explicit false skips the
            // spawn.
            it.className == "SpawnLocation" && (it.get("Enabled") != false)
        }

        // "Play here" stands the character at the chosen point, consumed once; otherwise it
        // stands on an enabled spawn, or above the origin.
        val hereAt = studio.playHereAt
        // The spawn case lifts the lowest point 0.1 above the spawn's top. For a spawn at y=0 of
        // height 1 and charMinY=-3, pos.y = 0 + 0.5 + 3 + 0.1 = 3.6. Without a spawn, the lowest
        // point sits 5 above the origin.
        pos = if (hereAt != null) {
            // Cleared here so that a later respawn falls back to the spawn.
            studio.playHereAt = null
            hereAt + Vector3(0f, -charMinY + 0.1f, 0f)
        } else if (spawn != null) {
            val cf = PartData.cframe(spawn)
            val sz = PartData.size(spawn)
            cf.position + Vector3(0f, sz.y / 2f - charMinY + 0.1f, 0f)
        } else Vector3(0f, -charMinY + 5f, 0f)
        // At "Play here" a "play as" model's own yaw (consumed once) beats the camera's flat
        // view direction; at a spawn the character faces along the spawn.
        facing = if (hereAt != null) playAsYaw?.also { playAsYaw = null }
                 ?: atan2(-studio.camera.forward.x, -studio.camera.forward.z)
            else spawn?.let {
                // Yaw is atan2(-x, -z) of the look direction. Looking along -Z gives 0, and
                // looking along -X gives π/2.
                val f = PartData.cframe(it).lookVector
                atan2(-f.x, -f.z)
            } ?: 0f
        // All yaws start equal, so the character begins without turning.
        camYaw = facing
        yawTarget = facing
        renderFacing = facing
        motorAngle.clear()
        r15Pose.clear()
        // Only rigs with at least one motor joint get the default animator.
        animator = if (jointOrder.any { it.first.motor }) DefaultAnimate(isR15) else null
        vel = Vector3.ZERO
        dead = false
        emote = null
        humanoidRootPart = root
        humanoid = hum
        character = model
        // Called only after every per-character field above is set for the new rig.
        writeCharacter(0f)

        // Clones of the StarterCharacterScripts go inside the character before it is parented.
        dataModel.findService("StarterPlayer")?.findFirstChild("StarterCharacterScripts")?.children?.forEach {
            it.cloneTree().attachRaw(model)
        }
        // Parent the model into the Workspace.
        model.setParent(dataModel.workspace)
        // The Character property is set before CharacterAdded fires, so handlers can read it.
        p.set("Character", model)
        luaRuntime.fire(p, "CharacterAdded", luaRuntime.wrap(model))
        // CharacterAppearanceLoaded fires once the avatar is applied, or right away for a
        // character that isn't dressed.
        if (!dressable || avatarApplied >= 0)
            // A dressable character without an applied avatar (avatarApplied -1) doesn't get the
            // event here.
            luaRuntime.fire(p, "CharacterAppearanceLoaded", luaRuntime.wrap(model))
        physicsDirty = true
    }

    // The game's avatar type from StarterPlayer: 0 = R6, 1 = R15, 2 (the default) = the user's choice.
    fun gameAvatarType(): Int =
        (dataModel.findService("StarterPlayer")?.get("GameSettingsAvatar") as? EnumValue)?.value ?: 2

    /**
     * Any other value follows the avatar, and a null avatar means R6.
     */
    private fun wantR15(av: Avatar.Spec?): Boolean = when (gameAvatarType()) {
        0 -> false
        1 -> true
        else -> av?.r15 == true
    }

    // The game's GameSettingsScaleRange* ranges cap the user's scales; without a valid range
    // the user's scale stands untouched. Depth is capped by the Width range.
    private fun clampScales(s: Avatar.Scales): Avatar.Scales {
        val sp = dataModel.findService("StarterPlayer") ?: return s
        fun clamp(v: Float, key: String): Float {
            val r = sp.get("GameSettingsScaleRange$key") as? NumberRange ?: return v
            // A range is used only when max >= min and max > 0. For example, a Height range of
            // 0.9..1.05 turns 1.2 into 1.05, while a 0..0 range leaves 1.2 as it is.
            return if (r.max >= r.min && r.max > 0f) v.coerceIn(r.min, r.max) else v
        }
        return Avatar.Scales(clamp(s.height, "Height"), clamp(s.width, "Width"), clamp(s.depth, "Width"), clamp(s.head, "Head"))
    }

    private var playAsTemplate: Instance? = null    // model the character is cloned from, if any
    private var playAsYaw: Float? = null            // set by makePlayAs from the chosen model
    private var dressable = false                   // false = the user's avatar isn't applied

    // File → Playtest Avatar: reads the saved model and makes it the play-as template. Top-level
    // models and parts are kept; a folder's children are gathered into one model.
    private fun loadCharacterTemplate(bytes: ByteArray) {
        val doc = try { RbxFile.read(bytes) } catch (e: Exception) {
            OutputLog.warn("Playtest character: couldn't read the saved model (${e.message})")
            return
        }
        // Roots of any other class are dropped.
        val roots = doc.roots.filter { it.isA("Model") || it.isA("BasePart") || it.className == "Folder" }
        if (roots.isEmpty()) {
            OutputLog.warn("Playtest character: the saved file has no model or part")
            return
        }
        // A single root is wrapped in a new Model when it is a Folder, or when there are several
        // roots. That model is named after the single folder, or "Character" when there are
        // several.
        val model = if (roots.size == 1 && roots[0].className != "Folder") roots[0]
        else InstanceFactory.create("Model").also { m ->
            m.name = if (roots.size == 1) roots[0].name else "Character"
            for (r in roots) {
                // The children are copied first because attaching each one moves it out of the
                // folder during the loop.
                if (r.className == "Folder") r.children.toList().forEach { it.attachRaw(m) }
                else r.attachRaw(m)
            }
        }
        // faceModel=false, so playAsYaw stays unset and facing comes from the camera or a spawn.
        makePlayAs(model, faceModel = false)
        // makePlayAs can return without setting a template. Since this runs only while
        // playAsTemplate is null, a non-null value here means it succeeded.
        if (playAsTemplate != null) OutputLog.info("Playing as ${model.name} (File → Playtest Avatar)")
    }

    // Makes a play-as template from a model or a single part: the clone gets a HumanoidRootPart
    // on the centre of its bounds, turned the way the model faces, and a Humanoid if it has none.
    // faceModel - the character then faces the way the model's root faces (playAsYaw).
    private fun makePlayAs(src: Instance, faceModel: Boolean = true) {
        // The marker is removed from both source and clone, so the template never carries it.
        src.attributes.remove("__MobileStudioPlayAs")
        // A single part is wrapped in a new Model named after it.
        val clone = if (src.isA("BasePart")) {
            InstanceFactory.create("Model").also { m -> m.name = src.name; src.cloneTree().attachRaw(m) }
        } else src.cloneTree()
        clone.attributes.remove("__MobileStudioPlayAs")
        val parts = clone.descendants().filter { it.isA("BasePart") }
        // With no parts, nothing is set and the source is left in place.
        val bounds = Geometry.boundsOf(parts) ?: return
        // The model faces along its saved pivot, else its PrimaryPart, else its largest part.
        var facing: CFrame? = (clone.get("WorldPivotData") as? OptionalCFrame)?.cframe
        // Falls back to the PrimaryPart, then to the part with the largest volume x·y·z.
        if (facing == null) facing = clone.get("PrimaryPart")?.let { it as? Instance }?.let(PartData::cframe)
            ?: parts.maxByOrNull { PartData.size(it).let { s -> s.x * s.y * s.z } }?.let(PartData::cframe)
        var yaw = 0f
        // A look direction that is almost vertical (|x|+|z| ≤ 0.001) leaves yaw at 0.
        facing?.lookVector?.let { f ->
            if (abs(f.x) + abs(f.z) > 1e-3f) yaw = atan2(-f.x, -f.z)
        }
        // Root on the geometric center, facing yaw.
        if (clone.findFirstChild("HumanoidRootPart")?.isA("BasePart") != true) {
            // The center is the midpoint of the bounds' min and max corners.
            val center = bounds.first.plus(bounds.second).div(2f)
            val root = InstanceFactory.create("Part")
            root.name = "HumanoidRootPart"
            root.set("size", Vector3(2f, 2f, 1f), false)
            root.set("CFrame", CFrame.at(center) * CFrame.ry(yaw), false)
            root.set("Transparency", 1f, false)
            root.set("CanCollide", false, false)
            root.attachRaw(clone)
        }
        // A model without a Humanoid gets one, with an Animator.
        if (clone.findFirstChildOfClass("Humanoid") !is Instance) {
            InstanceFactory.create("Humanoid").also { h ->
                h.set("RigType", EnumValue(if (clone.findFirstChild("UpperTorso") != null) 1 else 0), false)
                InstanceFactory.create("Animator").attachRaw(h)
                h.attachRaw(clone)
            }
        }
        if (faceModel) {
            // This is either the model's own HumanoidRootPart or the one created above. An
            // existing root's look decides playAsYaw, not the facing computed earlier.
            val root = clone.findFirstChild("HumanoidRootPart")!!
            val look = PartData.cframe(root).lookVector
            playAsYaw = atan2(-look.x, -look.z)
        }
        playAsTemplate = clone
        // The source is destroyed only after a template has been made from it.
        src.destroy()
    }

}
