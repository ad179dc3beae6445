/*
 * Runs a playtest of the edited DataModel. It owns a play-mode LuaRuntime, builds the local Player
 * with its Backpack, PlayerGui and PlayerScripts, starts scripts and spawns the character. start
 * registers the session as a tree listener, publishes a Lua bridge table, announces the new player
 * and then copies starter content into it. stop removes the listener and shuts the runtime down.
 * The fields hold per-session state for movement, camera, physics bookkeeping, rig animation, chat
 * and prompts, and many of the maps compare Instances by identity.
 */
package com.obrirel.mobilestudiotest.engine

import android.content.Context
import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.lua.EnumItemV
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.lua.fn2
import com.obrirel.mobilestudiotest.lua.fnv
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Enums
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.fmtNum
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.RobloxApi
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * A play-through session: a character with a follow camera, ProximityPrompts,
 * and touch input forwarded to the Lua scripts (Mouse, UserInputService,
 * ClickDetectors, the equipped Tool). Implements [TreeListener].
 *
 * Play Solo runtime: player character movement state and its default
 * R6/R15 animations.
 *
 * Holds at most one character at a time, and every spawn resets the per-character fields below.
 * Holds one player's character simulation and the spatial index used to collide it with the
 * workspace.
 *
 * Physics state lives in the fields below, and rebuildPhysics recreates all of it together rather
 * than patching individual parts.
 */
class PlaySession(val studio: Studio, val dm: DataModel) : TreeListener {

    /**
     * Created with the session and linked back to it through setPlay at construction, so it exists
     * before start writes globals into it.
     */
    val rt = LuaRuntime(studio, dm, true).also { it.setPlay(this) }
    /**
     * spawnCharacter does nothing while player is null; the other three (character, hrp and
     * humanoid) are assigned together near the end of each spawn.
     *
     * The player is passed, wrapped, to MouseClick and the prompt events, and read for CameraMode
     * to decide whether zoom is locked.
     */
    var player: Instance? = null
    var character: Instance? = null

    /**
     * Looked up again on every access rather than cached, and each lookup sets archivable to false
     * on the service again.
     */
    private val runService: Instance get() = dm.getService("RunService").apply { archivable = false }
    /**
     * Compared with lastCamInput so auto-rotate waits 0.8 s after the last manual camera input.
     */
    private var time = 0.0
    /**
     * The character's position and velocity live here rather than in its parts; End writes these
     * when the character is one side of a contact. pos is also the camera subject used only when
     * hrp is null.
     */
    private var pos = Vector3(0f, 10f, 0f)
    private var vel = Vector3.ZERO                       // character velocity
    private var grounded = false
    private var seated: Instance? = null
    private var seatCooldown = 0f
    /**
     * Follow auto-rotate aims from this, and only while its magnitude exceeds 0.2.
     */
    private var lastDir = Vector3.ZERO
    // Character's own AABB dimensions, relative to its root.
    private var charMinY = -3f      // bottom offset from pos.y
    private var charMaxY = 2f       // top offset from pos.y
    /**
     * Horizontal half extent. spawnCharacter never sets it below 0.5 and caps it at 1.2.
     */
    private var charHalfXZ = 1f
    /**
     * Read from Workspace on every access, so a script that changes Gravity takes effect at once.
     * A missing or non-numeric value falls back to 196.2.
     */
    private val gravity: Float get() = (dm.workspace["Gravity"] as? Number)?.toFloat() ?: 196.2f
    /**
     * An IdentityHashMap, so two distinct instances that compare equal still get separate entries,
     * as in the other identity maps here.
     *
     * Holds each part's CFrame relative to the root part (part offset relative to root). It is
     * cleared and refilled on every spawn, and the root itself maps to the identity offset;
     * lateAvatar adds the avatar parts it dresses on. buildJoints copies the ones for parts the
     * root cannot reach into rigid.
     */
    private val offsets = IdentityHashMap<Instance, CFrame>()
    var controlsEnabled = true
    // Third-person camera state.
    var camYaw = 0f
    var camPitch = -0.35f
    var camDist = 14f
    private var pitchTarget = -0.35f
    private var distTarget = 14f
    // Advanced camera: collision v-clip occlusion, auto-rotate and smoothed Y.
    private var occluded = 1000f
    /**
     * Starts as NaN, and any ordinary comparison against NaN is false until a real value is
     * stored.
     *
     * Smoothed eye height; it snaps when NaN, when more than 6 units from the target, or while
     * dead.
     */
    private var subjectY = Float.NaN
    val actions = LinkedHashMap<String, ActionButton>()
    private var lastCamInput = -10.0
    // ProximityPrompts in the world.
    private var prompts = ArrayList<Instance>()
    /**
     * Keyed by object identity and rebuilt on every equip, so it only ever holds the parts of the
     * tool currently equipped (part → CFrame in the tool's Handle space).
     */
    private val toolOffsets = IdentityHashMap<Instance, CFrame>()
    /**
     * Kept to the newest 200 lines by addLine, which drops the oldest first.
     */
    val chatLines = ArrayList<ChatLine>()
    val bubbles = ArrayList<Bubble>()
    /**
     * Four core GUI flags on one line, all shown by default.
     */
    var coreChat = true; var corePlayerList = true; var coreBackpack = true; var coreHealth = true
    /**
     * Constraint + BodyMover cache. Both passes of the mover step iterate this list, skipping an
     * entry while it has no parent or its Enabled property is false, so a missing Enabled counts
     * as enabled.
     */
    private val movers = ArrayList<Instance>()
    private val bodies = ArrayList<Body>()
    /**
     * Maps every part of a body to that body, so a removed or changed part can find its body in
     * one lookup. Keyed by identity, so a lookup depends on the exact Instance object and not on
     * any equals override.
     */
    private val bodyOf = IdentityHashMap<Instance, Body>()
    /**
     * An identity-based set built from an IdentityHashMap, the same pattern used for
     * startedScripts.
     *
     * Anchored parts kept in the static grid; each is inserted with insertGrid when added here and
     * removed with removeGrid when taken out.
     */
    private val statics = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
    /**
     * Maps a Long cell key to the instances listed under it, and cellsOf records, per instance,
     * the keys it is listed under.
     *
     * Cleared on every rebuild and refilled only with static parts; bodies are never inserted
     * here.
     */
    private val grid = HashMap<Long, ArrayList<Instance>>()
    private val cellsOf = IdentityHashMap<Instance, LongArray>()
    private val bigParts = ArrayList<Instance>()
    /**
     * Once true, childAdded and childRemoved stop patching, since a full rebuild will recompute
     * everything. Set at the end of every spawn.
     */
    private var physicsDirty = true
    /** Fire Touched/TouchEnded and maintain a persistent touch set. */
    private val touching = IdentityHashMap<Instance, MutableSet<Instance>>()
    /**
     * Identity set that keeps maybeRunScript from starting the same script twice.
     */
    private val startedScripts = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())

    /**
     * Grid cell edge in studs; the spatial grid's comments (cellRange) assume 15.
     */
    private val CELL = 15f
    /**
     * Class names are checked by membership. SpringConstraint appears both here and in
     * MOVER_CLASSES, so one instance can match both sets.
     */
    private val HOLD_TOGETHER = setOf("RigidConstraint", "HingeConstraint", "BallSocketConstraint",
        "CylindricalConstraint", "PrismaticConstraint", "UniversalConstraint", "TorsionSpringConstraint",
        "PlaneConstraint", "SpringConstraint")
    private val MOVER_CLASSES = setOf("BodyForce", "BodyThrust", "BodyVelocity", "BodyPosition",
        "RocketPropulsion", "VectorForce", "LineForce", "LinearVelocity", "AlignPosition", "SpringConstraint",
        "RopeConstraint", "RodConstraint")

    // animation bookkeeping
    /**
     * Has the same fields as RigJoint. fixed is nullable, and name reads the instance's current
     * name on each access rather than storing it, so a rename shows through.
     *
     * When fixed is set, it replaces the C0 * transform * C1⁻¹ chain as a constant p0-to-p1
     * offset.
     */
    private class Joint(
        val inst: Instance, val p0: Instance, val p1: Instance,
        val motor: Boolean, val fixed: CFrame?
    ) { val name get() = inst.name }

    private class RigJoint(val inst: Instance, val p0: Instance, val p1: Instance,
                           val motor: Boolean, val fixed: CFrame?)
    /**
     * Refilled by buildJoints on each spawn; whether any entry is a motor decides if an animator
     * is made.
     *
     * The Boolean is true when p0 was already reached, so p0 is the parent and p1 the child
     * (joint, parentIsP0 — forward from p0). writeCharacter walks it in list order, so each
     * joint's source part must be the root or solved by an earlier entry; otherwise the joint is
     * skipped.
     */
    private val jointOrder = ArrayList<Pair<Joint, Boolean>>()
    private val rigid = IdentityHashMap<Instance, CFrame>()     // parts held at a fixed offset from the base
    /**
     * The Avatar.version last dressed onto the character, -1 while none is; lateAvatar does
     * nothing while the two match.
     */
    private var avatarApplied = -1
    /**
     * Current R6 joint angles in radians, keyed by joint name; a missing entry reads as 0.
     * transformFor applies the angle as a Z rotation when the rig is not R15.
     *
     * It and r15Pose are cleared on every spawn, so poses never carry over to a new rig.
     */
    private val motorAngle = HashMap<String, Float>()
    /**
     * Joint name mapped to three angles in X, Y, Z order, used by transformFor for R15 rigs.
     */
    private val r15Pose = HashMap<String, FloatArray>()
    // Whether the character's rig is R15.
    private var isR15 = false
    /**
     * The HumanoidState StateChanged was last fired for. Starts as Running, so the first
     * StateChanged reports Running as the old state.
     */
    private var lastState = "Running"
    private val scriptTracks = ArrayList<ScriptTrack>()
    private var animator: DefaultAnimate? = null
    private val rigPlayers = IdentityHashMap<Instance, AnimPlayer>()
    /**
     * Session time when a character track of priority rank 1 or lower was last seen playing.
     */
    private var customAnimateAt = -100.0
    /**
     * Per rig, the root part and the joints in breadth-first order, built lazily by poseRig and
     * dropped when the rig goes idle.
     */
    private val rigJoints = IdentityHashMap<Instance, Pair<Instance, List<RigJoint>>>()

    class ActionButton(val name: String, val fn: LuaValue, var title: String)
    class Bubble(val part: Instance, val text: String, var age: Float = 0f)
    // in-game chat log
    /**
     * time defaults to the wall-clock milliseconds at creation, and from is nullable.
     */
    class ChatLine(val from: String?, val text: String, val color: Int,
                   val system: Boolean, val time: Long = System.currentTimeMillis())

    fun start() {
        // Registered first, so tree changes made by the scripts started below reach this session.
        dm.listeners.add(this)
        OutputLog.info("Playtest started")
        installBridge()
        setupTextChat()
        // Existing Scripts start before the Player exists, so any PlayerAdded handlers they
        // connect are in place when the event fires below.
        for (s in dm.descendants()) {
            if (s.className == "Script") maybeRunScript(s)
        }
        val players = dm.getService("Players")
        val p = InstanceFactory.create("Player")
        val ctx: Context = studio.app
        // A guest, or an account whose id reads as 0, plays as Player1 with UserId 1.
        val signedIn = !RobloxApi.isGuest(ctx) && RobloxApi.userId(ctx) != 0L
        // Signed-in users play under their account name, falling back to the default one
        var name = "Player1"
        if (signedIn) name = RobloxApi.userName(ctx).ifEmpty { name }
        p.name = name
        p.set("UserId", if (signedIn) RobloxApi.userId(ctx) else 1L, false)
        p.propTypes["UserId"] = 27
        // Falls back to the chosen name, so a signed-in account with an empty display name shows
        // its account name.
        val displayName = if (signedIn) RobloxApi.displayName(ctx).ifEmpty { name } else name
        p.set("DisplayName", displayName, false)
        p.set("Character", null, false)
        p.set("Team", null, false)
        p.set("Neutral", true, false)
        p.set("AccountAge", 365, false)
        val sp = dm.findService("StarterPlayer")
        // The zoom limits copy StarterPlayer's values when they are numbers and otherwise use 128
        // and 0.5. CameraMode falls back to EnumValue(0).
        p.set("CameraMaxZoomDistance", (sp?.get("CameraMaxZoomDistance") as? Number)?.toFloat() ?: 128f, false)
        p.set("CameraMinZoomDistance", (sp?.get("CameraMinZoomDistance") as? Number)?.toFloat() ?: 0.5f, false)
        p.set("CameraMode", sp?.get("CameraMode") as? EnumValue ?: EnumValue(0), false)
        // The children are attached with attachRaw while p has no parent. The finished player is
        // parented to Players and announced only afterwards.
        InstanceFactory.create("Backpack").apply { this.name = "Backpack" }.attachRaw(p)
        InstanceFactory.create("PlayerGui").apply { this.name = "PlayerGui" }.attachRaw(p)
        val ps = InstanceFactory.create("PlayerScripts").apply { this.name = "PlayerScripts" }
        ps.attachRaw(p)
        addPlayerModule(ps)
        // Must be set before resetGui, which returns early when there is no player or no
        // PlayerGui.
        player = p
        p.setParent(players)
        rt.fire(players, "PlayerAdded", rt.wrap(p))
        // The PlayerModule is provided by addPlayerModule, so it is not copied again
        sp?.findFirstChild("StarterPlayerScripts")?.children?.forEach { c ->
            if (c.name != "PlayerModule") c.cloneTree().setParent(p.findFirstChild("PlayerScripts"))
        }
        resetGui(true)
        // Each StarterPack item is cloned into the Backpack, so the originals stay untouched.
        dm.findService("StarterPack")?.children?.forEach { it.cloneTree().setParent(p.findFirstChild("Backpack")) }
        // Every ReplicatedFirst descendant is passed in, and maybeRunScript decides what runs.
        // Unlike the Script-only loop above, no class filter is applied here.
        dm.findService("ReplicatedFirst")?.descendants()?.forEach { maybeRunScript(it) }
        spawnCharacter()
        systemMessage("Chat '/?' or '/help' for a list of chat commands.", 0xFFB4B4B4.toInt())
    }

    fun stop() {
        // The listener is removed before shutdown, so tree events stop reaching the session before
        // the runtime goes away.
        dm.listeners.remove(this)
        rt.shutdown()
        OutputLog.info("Playtest stopped")
    }

    /**
     * Rebuilds PlayerGui from StarterGui. With initial true it only copies. Otherwise it first
     * destroys every gui whose ResetOnSpawn is not false, so a missing value counts as a reset.
     */
    private fun resetGui(initial: Boolean) {
        val pg = player?.findFirstChild("PlayerGui") ?: return
        if (!initial) {
            // Iterates over a snapshot copy, so destroying entries does not disturb the loop.
            for (g in pg.children.toList()) {
                if (g["ResetOnSpawn"] != false) g.destroy()
            }
        }
        dm.findService("StarterGui")?.children?.forEach { g ->
            // Guis with ResetOnSpawn off were kept above and are not copied again
            if (!initial && g["ResetOnSpawn"] == false) return@forEach
            g.cloneTree().setParent(pg)
        }
    }

    /**
     * Publishes __MobileStudioPlayer to Lua, a table of functions that read or write session
     * fields. toboolean follows Lua truthiness, so only nil and false turn controls or shift lock
     * off.
     */
    private fun installBridge() {
        val b = LuaTable()
        b.set("setControlsEnabled", fnv { a -> installBridgeSetControlsEnabled(this, a) })
        b.set("getMoveVector", fnv { a -> installBridgeGetMoveVector(this, a) })
        b.set("setShiftLock", fnv { a -> installBridgeSetShiftLock(this, a) })
        b.set("isShiftLock", fnv { a -> installBridgeIsShiftLock(this, a) })
        rt.globals["__MobileStudioPlayer"] = b
    }

    private class Debris(val part: Instance, var vel: Vector3, var spin: Vector3)
    private val debris = ArrayList<Debris>()  // ragdolling limbs after death
    /**
     * prof sums milliseconds for the eight timed phases of step, divided by profN when logged.
     * profN counts frames since the last log, and profT sums their clamped dt so a log fires after
     * more than five simulated seconds.
     */
    private val prof = FloatArray(8); private var profT = 0f; private var profN = 0
    private var airTime = 0f
    private var lastPointer: Vector2? = null
    /**
     * The last root CFrame writeCharacter wrote, to spot an external reposition: compared by value
     * each step, any difference means another writer moved the root part since writeCharacter
     * last ran.
     */
    private var lastWritten: CFrame? = null
    private var scriptMoveDir: Vector3? = null
    private var playAsTemplate: Instance? = null    // model the character is cloned from, if any
    private var playAsYaw: Float? = null            // set by makePlayAs from the chosen model
    private var renderFacing = 0f    // smoothed, visual facing used when writing the pose
    /**
     * True only while the session writes to the character or parts itself (lateAvatar, poseRig,
     * writeCharacter, the body step), so propChanged does not react to those changes. Cleared in
     * a finally block, so a failing write cannot leave it set.
     */
    private var writing = false
    /**
     * Writable only inside the session, which is where the bridge's setShiftLock assigns it.
     */
    var shiftLock = false
        private set

    /**
     * The tool currently equipped in Play mode. Every descendant of it is left out of the
     * simulated set, so the equipped tool never gets a Body or joins an assembly. It receives
     * Activated on every tap, whether or not a part was hit.
     */
    var equipped: Instance? = null
        private set

    /**
     * These fields are volatile, so a write on one thread is visible to other threads that read
     * them. triggerPrompt may read activePrompt on a different thread from updatePrompts.
     * chatVersion goes up on every added line and on /clear, so an observer can compare it to a
     * saved value to spot changes. keyTurn is the keyboard turn input, which updateCamera turns
     * into yaw at 2.6 rad per second per unit.
     */
    @Volatile var activePrompt: Instance? = null
    @Volatile var chatVersion = 0
    @Volatile var keyTurn = 0f
    @Volatile var lastTouchDp: Vector2? = null
    var firstPerson = false
        private set
    private var climbing = false
    /**
     * Set while the character is dead; cleared on respawn. Together with dressable, gates
     * lateAvatar: no avatar is applied while the character is dead. While true, prompts are
     * hidden and the camera's eye height snaps instead of easing.
     */
    private var dead = false
    private var deadTimer = 0f
    private var dressable = false                   // false = the user's avatar isn't applied
    private var emote: String? = null                             // wave | point | cheer | dance
    /**
     * Reset to zero whenever an emote command is handled.
     */
    private var emoteTime = 0f
    /**
     * Target yaw in radians (where the character looks, the direction of travel); renderFacing
     * chases it each tick in animate.
     */
    private var facing = 0f
    /**
     * When set, its position is the camera subject and the origin for prompt and ClickDetector
     * distances; when null, updatePrompts clears the active prompt and the camera falls back to
     * pos.
     */
    private var hrp: Instance? = null
    /**
     * The single humanoid this session drives; every humanoid entry point tests it with ===, so an
     * equal-looking but distinct instance counts as foreign.
     */
    private var humanoid: Instance? = null
    private var idleT = 0f
    private var jumpAnimTime = 0f
    private var jumpHeld = false          // jump button currently held
    /**
     * A press waiting to be consumed on landing. Latched by setJumpHeld on press; releasing the
     * button does not clear it.
     */
    private var jumpRequested = false
    /**
     * The Lua Mouse table; aimMouse refreshes its fields and the pointer handlers fire
     * Button1Down, Move and Button1Up on it, all skipped while it is null.
     */
    private var mouseTable: LuaTable? = null
    private var moveToTarget: Vector3? = null
    private var walkT = 0f
    private var yawTarget = 0f     // target for facing (desired facing)

    // mobile controls
    var joyX = 0f; var joyZ = 0f; var joyActive = false
    private val bodyParts = HashSet<Instance>()
    private var spawnCF: CFrame = CFrame.IDENTITY

    /*
     * Runs a play session: it decides which scripts may start and starts each one at most once,
     * installs a Lua PlayerModule whose Controls and Cameras call back into Kotlin through a bridge
     * table, and creates the default text chat channels. As a TreeListener it keeps the physics caches
     * (bodies, the static grid, movers) in step with workspace edits, patching them in place where it
     * can and otherwise setting physicsDirty to ask for a full rebuild. Writes the session makes
     * itself are wrapped in the writing flag so propChanged ignores them. lateAvatar re-dresses or
     * respawns the character whenever Avatar's version moves past the one already applied.
     */

    // ========================================================================
    // Touch console controls (PlayerModule) — the script drives these
    // ========================================================================

    // Bridge callbacks behind the PlayerModule script's Controls and Cameras.
    private fun installBridgeSetControlsEnabled(session: PlaySession, a: Varargs): Varargs {
        // toboolean follows Lua truthiness, so only nil and false disable; Controls:Enable sends
        // enable ~= false, which turns a missing argument into true.
        session.controlsEnabled = a.arg1().toboolean()
        // Clears the last move direction so the character does not keep walking after controls are
        // switched off.
        if (!session.controlsEnabled) session.lastDir = Vector3.ZERO
        return LuaValue.NONE
    }

    /**
     * The stick's Y axis maps to world Z and height is always 0, so moveX=0.5, moveY=-1 gives
     * (0.5, 0, -1); when controls are disabled it gives ZERO.
     */
    private fun installBridgeGetMoveVector(session: PlaySession, varargs: Varargs): Varargs =
        LuaTypes.wrap(if (session.controlsEnabled) Vector3(session.studio.moveX, 0f, session.studio.moveY) else Vector3.ZERO)

    private fun installBridgeSetShiftLock(session: PlaySession, a: Varargs): Varargs {
        session.shiftLock = a.arg1().toboolean()
        return LuaValue.NONE
    }

    private fun installBridgeIsShiftLock(session: PlaySession, varargs: Varargs): Varargs = LuaValue.valueOf(session.shiftLock)

    private fun addPlayerModuleModule(name: String, src: String, parent: Instance): Instance {
        // trimIndent strips the raw string's shared indentation, and a trailing newline is added
        // to the source.
        val m = InstanceFactory.create("ModuleScript"); m.name = name; m.set("Source", src.trimIndent() + "\n", false); m.attachRaw(parent)
        return m
    }

    private fun addPlayerModule(ps: Instance) {
        // Builds one controls object and one cameras object, and every getter returns those same
        // shared tables.
        val pm = addPlayerModuleModule(
            "PlayerModule", """
            local bridge = __MobileStudioPlayer
            local Controls = {}
            Controls.__index = Controls
            function Controls:Enable(enable) bridge.setControlsEnabled(enable ~= false) end
            function Controls:Disable() bridge.setControlsEnabled(false) end
            function Controls:GetMoveVector() return bridge.getMoveVector() end
            function Controls:GetActiveController() return self end
            function Controls:SelectTouchModule() end
            function Controls:GetIsJumping() return false end
            local controls = setmetatable({}, Controls)
            local Cameras = {}
            Cameras.__index = Cameras
            function Cameras:GetCameraControlChoice() return nil end
            function Cameras:SetIsMouseLocked(on) bridge.setShiftLock(on) end
            function Cameras:GetIsMouseLocked() return bridge.isShiftLock() end
            local cameras = setmetatable({}, Cameras)
            local PlayerModule = {}
            function PlayerModule:GetControls() return controls end
            function PlayerModule:GetCameras() return cameras end
            function PlayerModule:GetClickToMoveController() return controls end
            return PlayerModule
        """, ps)
        // These children require their parent and return its Controls or Cameras, so scripts that
        // require either path reach the same bridge.
        addPlayerModuleModule("ControlModule", "local pm = require(script.Parent)\nreturn pm:GetControls()", pm)
        addPlayerModuleModule("CameraModule", "local pm = require(script.Parent)\nreturn pm:GetCameras()", pm)
    }

    private fun setupTextChat() {
        val tcs = dm.getService("TextChatService")
        // Reuses an existing TextChannels folder; only a new one is created with archivable off.
        val folder = tcs.findFirstChild("TextChannels") ?: InstanceFactory.create("Folder").also {
            it.name = "TextChannels"; it.archivable = false; it.attachRaw(tcs)
        }

        // Only missing channels are created, so calling this again adds no duplicates.
        for (name in listOf("RBXGeneral", "RBXSystem")) {
            if (folder.findFirstChild(name) == null) {
                InstanceFactory.create("TextChannel").apply { this.name = name; archivable = false }.attachRaw(folder)
            }
        }
    }

    private fun isRunnable(s: Instance): Boolean {
        if (s.get("Disabled") == true) return false

        // An absent or non-enum RunContext counts as 0.
        val ctx = (s.get("RunContext") as? EnumValue)?.value ?: 0 // 0 Legacy
        val p = player
        // Client locations: inside the player, inside the character, or under ReplicatedFirst.
        val clientPlaces = isRunnableUnderInst(s, p) || isRunnableUnderInst(s, character) || isRunnableUnder(s, "ReplicatedFirst")
        // Scripts inside this player's Backpack also count as runnable.
        val inBackpack = p != null && generateSequence(s.parent) { it.parent }.any {
            it.className == "Backpack" && it.parent === p
        }
        // For example, a Script under ReplicatedStorage runs only when ctx is 1 or 2; a Script
        // whose ctx is 0 runs only from Workspace, ServerScriptService or the player's Backpack.
        return when (s.className) {
            "Script" -> when (ctx) {
                0 -> isRunnableUnder(s, "Workspace") || isRunnableUnder(s, "ServerScriptService") || inBackpack
                1 -> isRunnableUnder(s, "Workspace") || isRunnableUnder(s, "ServerScriptService") || isRunnableUnder(s, "ReplicatedStorage") || inBackpack
                2 -> clientPlaces || isRunnableUnder(s, "Workspace") || isRunnableUnder(s, "ReplicatedStorage")
                else -> false
            }
            "LocalScript" -> clientPlaces
            else -> false
        }
    }

    /**
     * Walks ancestors only, starting at the parent, so the script's own class is never matched.
     */
    private fun isRunnableUnder(s: Instance, cls: String) = generateSequence(s.parent) { it.parent }.any { it.className == cls }

    private fun isRunnableUnderInst(s: Instance, i: Instance?) = i != null && s.isDescendantOf(i)

    /** Starts the script once, if it is runnable in this session. */
    fun maybeRunScript(s: Instance) {
        // Nothing is marked before isRunnable passes, so a script that was not runnable can still
        // start later once it is moved somewhere runnable.
        if (rt.stopped || s in startedScripts) return
        if (!s.isA("BaseScript")) return
        if (!isRunnable(s)) return
        // Marked before running, so a re-entrant call during runScript cannot start it a second
        // time.
        startedScripts += s
        rt.runScript(s)
    }

    fun onChildAdded(parent: Instance, child: Instance) {
        maybeRunScript(child)
        // A whole subtree arrives with one event, so every descendant is checked as well.
        child.descendants().forEach(::maybeRunScript)
    }

    fun onChildRemoved(parent: Instance, child: Instance) {
    }

    private fun physicsRelevant(i: Instance): Boolean {
        if (i.isA("BasePart") || i.isA("JointInstance") || i.className == "WeldConstraint" ||
            i.isA("Constraint") || i.isA("BodyMover") || i.className == "Attachment" || i.isA("Humanoid")) return true
        // A container counts if any descendant at any depth is physics-relevant.
        for (c in i.children) if (physicsRelevant(c)) return true
        return false
    }

    private fun inWorkspace(i: Instance?): Boolean {
        val ws = dm.workspace; return i != null && (i === ws || i.isDescendantOf(ws))
    }

    override fun childAdded(parent: Instance, child: Instance) {
        // Scripts added during play (character scripts, PlayerGui and PlayerScripts copies,
        // Backpack tools) start here, before the physics checks below can return early.
        onChildAdded(parent, child)
        // A ProximityPrompt added during play joins the prompts even when no rebuild follows.
        if (inWorkspace(parent)) for (q in listOf(child) + child.descendants())
            if (q.className == "ProximityPrompt" && prompts.none { it === q }) prompts.add(q)
        if (physicsDirty || !inWorkspace(parent) || !physicsRelevant(child)) return

        val sub = listOf(child) + child.descendants()
        // Joints, constraints, movers and humanoids change how parts are linked, so they always
        // force a rebuild.
        if (sub.any { it.isA("JointInstance") || it.className == "WeldConstraint" || it.isA("Constraint") || it.isA("BodyMover") || it.isA("Humanoid") }) {
            physicsDirty = true; return
        }

        // Fully anchored, non-character additions only go into the static grid.
        val parts = sub.filter { it.isA("BasePart") && it.className != "Terrain" }
        // An empty list also passes, so for example an Attachment added alone returns here and
        // changes nothing.
        if (parts.all { it.get("Anchored") == true && !isCharacterPart(it) }) {
            for (p in parts) if (statics.add(p)) insertGrid(p)
            return
        }
        // A single loose unanchored part outside any Model becomes its own body;
        // anything else forces a full physics rebuild.
        val inModel = generateSequence(child.parent) { it.parent }.takeWhile { it !== dm.workspace }.any { it.isA("Model") }
        // For example, a lone unanchored Part dropped straight into Workspace with no BasePart
        // children becomes a new one-part body; the same Part inside a Model forces a rebuild
        // instead.
        if (child.isA("BasePart") && child.children.none { it.isA("BasePart") } && !inModel && child.get("Anchored") != true && !isCharacterPart(child)) {
            val b = Body(listOf(child), Vector3.ZERO).also { measure(it) }
            bodies += b; bodyOf[child] = b; return
        }
        physicsDirty = true
    }

    override fun childRemoved(parent: Instance, child: Instance) {
        if (physicsDirty || !inWorkspace(parent) || !physicsRelevant(child)) return
        val sub = listOf(child) + child.descendants()
        // Identity set of everything leaving, used to tell whether a body departs as a whole.
        val gone = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>()).apply { addAll(sub) }
        for (p in sub) {
            if (statics.remove(p)) { removeGrid(p); continue }
            val b = bodyOf[p]
            if (b != null) {
                // The whole body left together: drop it without a rebuild.
                if (b.parts.all { it in gone || it.parent == null }) {
                    bodies -= b
                    for (q in b.parts) bodyOf.remove(q)
                    continue
                }
                // Only part of a body left, so its shape is stale and a rebuild is needed.
                physicsDirty = true; return
            }
            if (p.isA("JointInstance") || p.className == "WeldConstraint") { physicsDirty = true; return }
            // Movers are simply dropped from the cache; no rebuild is needed.
            if (p.isA("Constraint") || p.isA("BodyMover")) { movers -= p; continue }
        }
    }

    override fun propChanged(inst: Instance, name: String) {
        if (writing) return
        when (name) {
            "Anchored" -> {
                val b = bodyOf[inst]
                // Any other Anchored change, such as unanchoring a static part or anchoring part
                // of a multi-part body, forces a rebuild.
                if (inst.get("Anchored") == true && b != null && b.parts.size == 1) {
                    // A single-part body that became anchored moves to the static grid.
                    bodies -= b; bodyOf.remove(inst)
                    if (statics.add(inst)) insertGrid(inst)
                } else physicsDirty = true
                return
            }
            "Size", "size", "CFrame" -> {}
            else -> return
        }
        // Size or CFrame changes refresh the grid entry of a static part and wake its body,
        // resetting its rest timer.
        if (inst in statics) updateGrid(inst)
        bodyOf[inst]?.run { sleeping = false; restTime = 0f }
    }

    private fun lateAvatar() {
        if (!dressable || dead) return
        val spec = Avatar.current ?: return
        if (avatarApplied == Avatar.version) return
        val model = character ?: return; val root = hrp ?: return

        // A spec that carries its own character model is always handled by a full respawn.
        if (spec.character != null) { spawnCharacter(); return }

        // Same rig type: dress the existing character in place.
        if (!wantR15(spec) && !isR15) {
            avatarApplied = Avatar.version; writing = true
            try {
                val added = Avatar.applyTo(model, spec)
                val rootCf = PartData.cframe(root)
                // For example, a root at height 3 and an accessory at height 5, with no rotation,
                // store an offset of +2 in height.
                for (h in added) offsets[h] = rootCf.inverse() * PartData.cframe(h)
                buildJoints(model, root)
            } finally { writing = false }
            // The new parts and joints change the assemblies, so physics is rebuilt.
            physicsDirty = true
            player?.let { rt.fire(it, "CharacterAppearanceLoaded", rt.wrap(model)) }
            return
        }

        // Rig type changed: respawn the character.
        spawnCharacter()
    }

    /*
     * Builds the player's character for Play mode and places it in the Workspace. spawnCharacter
     * removes any previous character and chooses a template: a saved playtest avatar, a model marked
     * to play as, StarterCharacter, or a built R6 or R15 rig. It then records each part's offset from
     * the root and the rig's bounds, and builds the joint list. Finally it places and faces the
     * character, parents it and fires the player's character events. loadCharacterTemplate and
     * makePlayAs fill playAsTemplate and playAsYaw for spawnCharacter to read. playAsYaw and
     * studio.playHereAt are each used only once.
     */

    // ---- Character setup ------------------------------------------------------------------

    fun spawnCharacter() {
        // Without a player there is nothing to spawn for, and no state is touched.
        val p = player ?: return
        character?.let {
            // CharacterRemoving fires while the outgoing character is still in the tree.
            rt.fire(p, "CharacterRemoving", rt.wrap(it))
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
            dm.workspace.descendants()
                .firstOrNull { it.attributes["__MobileStudioPlayAs"] == true }
                ?.let { makePlayAs(it) }
        }
        // StarterCharacter replaces the default rig when it has a HumanoidRootPart and a
        // Humanoid; a partial one falls back to the default rig.
        var starter: Instance? = playAsTemplate
            ?: dm.findService("StarterPlayer")?.findFirstChild("StarterCharacter")
        // A StarterCharacter needs both a HumanoidRootPart child and a Humanoid child to count as
        // custom.
        val custom = starter != null &&
            starter.findFirstChild("HumanoidRootPart") != null &&
            starter.findFirstChildOfClass("Humanoid") != null
        // Stays -1 unless an avatar is actually applied below. CharacterAppearanceLoaded depends
        // on this value.
        avatarApplied = -1
        // File templates carry their own clothes (or none).
        dressable = !custom && (dm.findService("StarterPlayer")?.get("LoadCharacterAppearance") != false)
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
        val spawn = dm.workspace.descendants().firstOrNull {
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
        hrp = root
        humanoid = hum
        character = model
        // Called only after every per-character field above is set for the new rig.
        writeCharacter(0f)

        // Clones of the StarterCharacterScripts go inside the character before it is parented.
        dm.findService("StarterPlayer")?.findFirstChild("StarterCharacterScripts")?.children?.forEach {
            it.cloneTree().attachRaw(model)
        }
        // Parent the model into the Workspace.
        model.setParent(dm.workspace)
        // The Character property is set before CharacterAdded fires, so handlers can read it.
        p.set("Character", model)
        rt.fire(p, "CharacterAdded", rt.wrap(model))
        // CharacterAppearanceLoaded fires once the avatar is applied, or right away for a
        // character that isn't dressed.
        if (!dressable || avatarApplied >= 0)
            // A dressable character without an applied avatar (avatarApplied -1) doesn't get the
            // event here.
            rt.fire(p, "CharacterAppearanceLoaded", rt.wrap(model))
        physicsDirty = true
    }

    // The game's avatar type from StarterPlayer: 0 = R6, 1 = R15, 2 (the default) = the user's choice.
    fun gameAvatarType(): Int =
        (dm.findService("StarterPlayer")?.get("GameSettingsAvatar") as? EnumValue)?.value ?: 2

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
        val sp = dm.findService("StarterPlayer") ?: return s
        fun clamp(v: Float, key: String): Float {
            val r = sp.get("GameSettingsScaleRange$key") as? NumberRange ?: return v
            // A range is used only when max >= min and max > 0. For example, a Height range of
            // 0.9..1.05 turns 1.2 into 1.05, while a 0..0 range leaves 1.2 as it is.
            return if (r.max >= r.min && r.max > 0f) v.coerceIn(r.min, r.max) else v
        }
        return Avatar.Scales(clamp(s.height, "Height"), clamp(s.width, "Width"), clamp(s.depth, "Width"), clamp(s.head, "Head"))
    }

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

    /*
     * Runs the Play Solo character: movement state, the pose that state implies, and the default R6
     * and R15 limb animations that follow the pose. animate is the per-tick entry point. It advances
     * the air, jump and emote timers, picks a pose with pose(), then drives either motorAngle (R6,
     * rate-limited steps) or r15Pose (R15, exponential easing), and finally smooths the facing.
     * buildJoints walks a rig's joints outward from its root part into jointOrder, so each joint comes
     * after the joint that reached its parent part.
     */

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

    /*
     * Plays script-created animation tracks on rigs and poses every rig except the player's character
     * by walking its joints. loadTrack registers a ScriptTrack, and playTrack, stopTrack and
     * adjustTrack change its state and fire Lua events on its table through rt. Once per step,
     * stepScriptTracks starts tracks whose clip has arrived, reports loops and ends, advances one
     * AnimPlayer per rig and calls poseRig. poseRig writes part CFrames in an order that buildRig
     * computes and rigJoints caches. transformFor picks one joint transform from scripted character
     * tracks, the default animator or stored poses.
     */

    /** Builds a script track that plays [anim] on [owner]'s rig. */
    fun loadTrack(owner: Instance, anim: Instance?, table: LuaTable): ScriptTrack? {
        val rig = rigOf(owner) ?: return null
        // An embedded KeyframeSequence takes precedence over AnimationId, and the track is kept
        // only if at least one of them exists.
        val inline = anim
            ?.let { a -> a.descendants().firstOrNull { it.className == "KeyframeSequence" } }
            ?.let { AnimLibrary.fromInstance(it) }
        val id = AssetFetcher.idOf(anim?.get("AnimationId"))
        if (inline == null && id == null) return null
        if (inline == null) AnimLibrary.get(id!!)  // result unused: only requests the clip by id
        // The track is registered even without a clip, so stepScriptTracks can start it once the
        // clip becomes available.
        return ScriptTrack(rig, id, inline, table).also { scriptTracks.add(it) }
    }

    fun playTrack(st: ScriptTrack, fade: Float, weight: Float, speed: Float) {
        // Restarting fades out the previous player track first, and loopsSeen resets so DidLoop
        // counts from zero again.
        st.track?.let { rigPlayers[st.rig]?.stop(it, fade) }
        st.track = null
        st.wantPlay = true
        st.fade = fade; st.weight = weight; st.speed = speed; st.loopsSeen = 0
        // startTrack may leave track null when the clip is missing, and wantPlay keeps the track
        // pending while Played is still fired.
        startTrack(st)
        rt.fire(st.table, "Played")
    }

    fun stopTrack(st: ScriptTrack, fade: Float) {
        val was = st.wantPlay
        st.wantPlay = false
        st.track?.let { rigPlayers[st.rig]?.stop(it, fade) }
        st.track = null
        // Stopped and Ended fire only when the track wanted to play, so a second stopTrack fires
        // nothing.
        if (was) { rt.fire(st.table, "Stopped"); rt.fire(st.table, "Ended") }
    }

    fun adjustTrack(st: ScriptTrack, speed: Float? = null, weight: Float? = null, fade: Float? = null,
                    looped: Boolean? = null, priority: Int? = null, time: Float? = null) {
        speed?.let { st.speed = it; st.track?.speed = it }
        weight?.let {
            st.weight = it
            // The fade becomes a rate, so fade 0.5 gives 2; a fade of 0.001 or less gives 1000 to
            // avoid dividing by zero. The fade is used only together with a weight.
            st.track?.let { t -> t.targetWeight = it; if (fade != null) t.fadeRate = if (fade <= 0.001f) 1000f else 1f / fade }
        }
        looped?.let { st.looped = it; st.track?.looped = it }
        priority?.let { st.priority = it; st.track?.priority = AnimPlayer.rank(it) }
        // The time is clamped to the clip, so 5 on a 3-second clip becomes 3, and it only affects
        // a track that is already running.
        time?.let { t -> st.track?.let { tr -> tr.time = t.coerceIn(0f, tr.clip.length) } }
    }

    /** Tables of every playing track on [owner]'s rig. */
    fun playingTrackTables(owner: Instance): List<LuaTable> {
        val rig = rigOf(owner) ?: return emptyList()
        return scriptTracks.filter { it.rig === rig && it.wantPlay }.map { it.table }
    }

    private fun startTrack(st: ScriptTrack) {
        // With no clip the track stays unstarted; stepScriptTracks retries every step while
        // wantPlay is true.
        val clip = st.clip ?: return  // clip not available yet
        val p = rigPlayers.getOrPut(st.rig) { AnimPlayer() }
        // An explicit priority overrides the clip's own priority, and both are passed through
        // AnimPlayer.rank.
        val t = p.play(clip, "script", st.fade, st.weight, st.speed, AnimPlayer.rank(st.priority ?: clip.priority))
        st.looped?.let { t.looped = it }
        st.track = t
    }

    /** Starts pending tracks, fires loop/end events and poses non-character rigs. */
    private fun stepScriptTracks(dt: Float) {
        if (scriptTracks.isEmpty() && rigPlayers.isEmpty()) return
        val it = scriptTracks.iterator()
        while (it.hasNext()) {
            val st = it.next()
            // A track whose rig has left the tree is discarded silently, without events.
            if (st.rig.parent == null) { it.remove(); continue }
            if (st.wantPlay && st.track == null) startTrack(st)
            val t = st.track ?: continue
            if (st.rig === character && t.priority <= 1 && st.wantPlay) customAnimateAt = time
            // A single DidLoop fires per step even if the track wrapped several times since the
            // last check.
            if (t.loops > st.loopsSeen) { st.loopsSeen = t.loops; rt.fire(st.table, "DidLoop") }
            // A finished non-looped track fades out over 0.15 and fires the same events as
            // stopTrack.
            if (t.ended && !t.looped && st.wantPlay) {
                st.wantPlay = false
                rigPlayers[st.rig]?.stop(t, 0.15f)
                st.track = null
                rt.fire(st.table, "Stopped"); rt.fire(st.table, "Ended")
            }
        }
        val rit = rigPlayers.entries.iterator()
        while (rit.hasNext()) {
            val (rig, p) = rit.next()
            if (rig.parent == null) { rit.remove(); continue }
            p.step(dt)
            // The character's player is never posed here because transformFor reads it instead. An
            // idle player for any other rig is removed along with its cached joints, so they are
            // rebuilt on next use.
            if (rig !== character && p.tracks.isNotEmpty()) poseRig(rig, p)
            else if (p.tracks.isEmpty() && rig !== character) { rit.remove(); rigJoints.remove(rig) }
        }
    }

    /** Poses a rig from its cached joint tree, writing each part's CFrame. */
    private fun poseRig(rig: Instance, p: AnimPlayer) {
        // Cache hit, or build and cache; a rig with no usable root is left unposed.
        val pair = rigJoints[rig] ?: buildRig(rig)?.also { rigJoints[rig] = it } ?: return
        val (rootPart, ordered) = pair
        if (rootPart.parent == null) { rigJoints.remove(rig); return }
        val xf = IdentityHashMap<Instance, CFrame>()
        // The root keeps its current CFrame. The breadth-first order guarantees each joint's p0 is
        // already in xf, so a joint with p0 unreached is skipped.
        xf[rootPart] = PartData.cframe(rootPart)
        writing = true
        try {
            for (j in ordered) {
                val base = xf[j.p0] ?: continue
                // Welded joints reuse their stored offset; other joints compute base × C0 × motor
                // transform × C1⁻¹, with the motor transform looked up by p1's name.
                val newCf = j.fixed?.let { base * it } ?: run {
                    val c0 = j.inst["C0"] as? CFrame ?: CFrame.IDENTITY
                    val c1 = j.inst["C1"] as? CFrame ?: CFrame.IDENTITY
                    val t = if (j.motor) p.transform(j.p1.name) ?: CFrame.IDENTITY else CFrame.IDENTITY
                    base * c0 * t * c1.inverse()
                }
                xf[j.p1] = newCf
                j.p1.set("CFrame", newCf)
            }
        } finally { writing = false }
    }

    private fun buildRig(rig: Instance): Pair<Instance, List<RigJoint>>? {
        val parts = rig.descendants().filter { it.isA("BasePart") }.toSet()
        val joints = ArrayList<RigJoint>()
        for (c in rig.descendants()) when {
            c.isA("JointInstance") -> {
                val a = c["Part0"] as? Instance ?: continue; val b = c["Part1"] as? Instance ?: continue
                // A joint is kept only when both parts belong to the rig and are distinct.
                if (a in parts && b in parts && a !== b) joints.add(RigJoint(c, a, b, c.isA("Motor"), null))
            }
            c.className == "WeldConstraint" -> {
                val a = (c["Part0Internal"] ?: c["Part0"]) as? Instance ?: continue
                val b = (c["Part1Internal"] ?: c["Part1"]) as? Instance ?: continue
                if (a in parts && b in parts && a !== b)
                    // The weld offset is captured from the current positions as a⁻¹ × b, so posing
                    // later sets b to a × offset.
                    joints.add(RigJoint(c, a, b, false,
                        PartData.cframe(a).inverse() * PartData.cframe(b)))
            }
        }
        /**
         * The root is HumanoidRootPart, then PrimaryPart, then any p0 that no joint drives as p1;
         * with none of these the rig cannot be posed.
         */
        val rootPart = rig.findFirstChild("HumanoidRootPart")?.takeIf { it in parts }
            ?: (rig["PrimaryPart"] as? Instance)?.takeIf { it in parts }
            ?: joints.map { it.p0 }.firstOrNull { c -> joints.none { it.p1 === c } }
            ?: return null
        val ordered = ArrayList<RigJoint>()
        val reached = java.util.Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        reached.add(rootPart)
        val queue = ArrayDeque<Instance>(); queue.add(rootPart)
        val used = java.util.Collections.newSetFromMap(IdentityHashMap<RigJoint, Boolean>())
        /**
         * Each joint is used at most once and each part is reached once, so cycles and duplicate
         * joints cannot loop forever.
         */
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            for (j in joints) {
                if (j in used) continue
                when {
                    j.p0 === cur && !reached.contains(j.p1) -> {
                        used.add(j); reached.add(j.p1); ordered.add(j); queue.add(j.p1)
                    }
                    j.p1 === cur && !reached.contains(j.p0) && !j.motor -> {
                        // only non-motor joints are walked in reverse, with an inverted offset
                        used.add(j); reached.add(j.p0)
                        ordered.add(RigJoint(j.inst, j.p1, j.p0, false,
                            when (val f = j.fixed) {
                                // Forward posing gives p1 = p0 × C0 × C1⁻¹, so walking back from
                                // p1 uses p1 × C1 × C0⁻¹.
                                null -> ((j.inst["C1"] as? CFrame) ?: CFrame.IDENTITY) *
                                        ((j.inst["C0"] as? CFrame) ?: CFrame.IDENTITY).inverse()
                                else -> f.inverse()
                            })); queue.add(j.p0)
                    }
                }
            }
        }
        return rootPart to ordered
    }

    private fun transformFor(j: Joint): CFrame {
        if (!j.motor) return CFrame.IDENTITY
        val scripted = character?.let { rigPlayers[it] }
        // a character script track seen within the last second suppresses the default animator
        val base = if (time - customAnimateAt < 1.0) CFrame.IDENTITY else animator?.transform(j.p1.name)
        // A non-null blend from the character's scripted tracks wins; otherwise the animator's
        // base, then stored poses.
        if (scripted != null && scripted.tracks.isNotEmpty()) scripted.transformOver(base, j.p1.name)?.let { return it }
        base?.let { return it }
        // Non-R15 motors rotate only about Z, and an unknown joint gets IDENTITY.
        if (!isR15) return motorAngle[j.name]?.let { CFrame.rz(it) } ?: CFrame.IDENTITY
        val a = r15Pose[j.name] ?: return CFrame.IDENTITY
        val rx = a[0]; val ry = a[1]; val rz = a[2]
        // The rotation composes as ry × rx × rz, skipping zero Y and Z, so a pose of {0.5, 0, 0}
        // yields just rx(0.5).
        var rot: CFrame = CFrame.rx(rx)
        if (ry != 0f) rot = CFrame.ry(ry) * rot
        if (rz != 0f) rot = rot * CFrame.rz(rz)
        return rot
    }

    /*
     * Drives a player character during play: position, velocity and heading live in this session, and
     * each frame's pose is written onto the character's parts by walking joint transforms out from the
     * root part. It also detects climbable surfaces by casting rays forward, seats the character on
     * nearby seats and lets it leave them, and fires StateChanged and Seated events on the humanoid
     * through the Lua runtime. When the body breaks apart, breakApart turns every part except the root
     * into debris, and stepDebris then moves that debris under gravity and ground contact. The writing
     * flag is raised around every batch of CFrame writes the session makes itself.
     */

    // Moves the debris parts under gravity and pushes them out of what they hit.
    private fun stepDebris(dt: Float) {
        val gravity = this.gravity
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

    private fun writeCharacter(dt: Float) {
        val root = hrp ?: return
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
                // A backward joint solves p0 from a known p1 by inverting the forward
                // formula p1 = p0 * C0 * T * C1⁻¹.
                if (!forward) {
                    val b = cfs[j.p1] ?: continue
                    val fixed = j.fixed
                    if (fixed != null) { cfs[j.p0] = b.times(fixed.inverse()); continue }
                    cfs[j.p0] = b.times(c1).times(transformFor(j).inverse()).times(c0.inverse())
                    continue
                }
                val a = cfs[j.p0] ?: continue
                val fixed = j.fixed
                if (fixed != null) {
                    cfs[j.p1] = a.times(fixed); continue
                }
                cfs[j.p1] = a.times(c0).times(transformFor(j)).times(c1.inverse())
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
            if (part === hrp || part.parent == null) continue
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
        rt.fire(hum, "StateChanged", LuaTypes.wrap(EnumItemV("HumanoidStateType", lastState, oldValue)), LuaTypes.wrap(EnumItemV("HumanoidStateType", name, value))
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
            rt.fire(h, "Seated", LuaValue.FALSE, LuaValue.NIL) // isSeated, activeSeat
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
                rt.fire(h, "Seated", LuaValue.TRUE, rt.wrap(p))
            }
            setState("Seated", 13)
            // The first usable seat in query order wins.
            return
        }
    }

    /*
     * Simulates a play-mode character against the data model. Each step reads Humanoid and service
     * properties and turns stick, script or MoveTo input into a horizontal direction. It then handles
     * death, respawn, seats, climbing and jumping, and integrates velocity in sub-steps while pushing
     * the character's box out of nearby parts. Collision candidates come from a uniform spatial hash
     * of part AABBs, with oversized parts in a separate list and character bodies checked by their own
     * boxes. State such as pos, vel, grounded and the jump flags persists between steps, and query
     * only finds a part in the cells recorded when it was last inserted.
     */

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
        val gravity = this.gravity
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

    // ---- spatial grid: parts hashed into cells → character picks nearby AABB candidates ----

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

    /** Rebuilds the rigid bodies, the static parts and the mover list from the workspace. */
    private fun rebuildPhysics() {
        // The flag is reset first, so anything that marks physics dirty while the rebuild runs
        // still triggers another rebuild.
        physicsDirty = false
        // Snapshot velocities + sleep per part so they can be restored across the rebuild.
        val oldVel = IdentityHashMap<Instance, Vector3>()
        val oldSleep = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        // Every part of a body records that body's single shared velocity; a rebuilt body later
        // reads it back from its first part only.
        for (b in bodies) for (pp in b.parts) { oldVel[pp] = b.vel; if (b.sleeping) oldSleep.add(pp) }
        // All derived tables are cleared together, so no part keeps a stale Body or grid entry
        // from the previous layout.
        bodies.clear(); bodyOf.clear(); statics.clear(); grid.clear(); cellsOf.clear(); bigParts.clear()
        val groups = LinkedHashMap<Instance, ArrayList<Instance>>()
        val ws = dm.workspace; val all = studio.renderParts()
        val wsAll = ws.descendants()
        prompts = ArrayList(wsAll.filter { it.className == "ProximityPrompt" })   // keep prompts current (model may add/remove them)

        // Union-find the dynamic parts into assemblies.
        val parent = IdentityHashMap<Instance, Instance>()
        // A part absent from parent is its own root, so a part that was never unioned ends up as a
        // one-part group.
        fun find(x: Instance): Instance { var r = x; while (parent[r] != null && parent[r] !== r) r = parent[r]!!; return r }   // no path compression
        // Roots are linked to roots, so whole trees merge: union(A,B) then union(B,C) gives A→B→C,
        // with C as the root of all three.
        fun union(a: Instance, b: Instance) { val ra = find(a); val rb = find(b); if (ra !== rb) parent[ra] = rb }
        val simulated = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
        for (p in all) {
            // Character parts, terrain and the equipped tool are not simulated.
            if (isCharacterPart(p) || p.className == "Terrain") continue
            if (equipped != null && p.isDescendantOf(equipped!!)) continue
            simulated.add(p)
        }
        for (j in wsAll) {
            val a: Instance?; val b: Instance?
            when {
                j.isA("JointInstance") -> { a = j.get("Part0") as? Instance; b = j.get("Part1") as? Instance }
                // The check against false treats a missing or non-boolean Enabled value as
                // enabled.
                j.className == "WeldConstraint" && j.get("Enabled") != false -> {
                    // Prefer Part0Internal/Part1Internal, falling back to Part0/Part1.
                    a = (j.get("Part0Internal") ?: j.get("Part0")) as? Instance
                    b = (j.get("Part1Internal") ?: j.get("Part1")) as? Instance
                }
                HOLD_TOGETHER.contains(j.className) && j.get("Enabled") != false -> {
                    a = attPart(j.get("Attachment0") as? Instance); b = attPart(j.get("Attachment1") as? Instance)
                    // A SpringConstraint does not join the assemblies; it acts between them as a mover.
                    if (j.className == "SpringConstraint") continue
                }
                else -> continue
            }
            // A joint only merges assemblies when both ends are simulated, so a joint touching a
            // character part, terrain or the equipped tool links nothing.
            if (a != null && b != null && simulated.contains(a) && simulated.contains(b)) union(a, b)
        }
        // Every simulated part is bucketed under its root; the LinkedHashMap keeps roots in the
        // order they are first seen.
        for (p in simulated) groups.getOrPut(find(p)) { ArrayList() }.add(p)

        for (parts in groups.values) {
            // A single anchored part pins its whole assembly: all of its parts become static and
            // none of them gets a Body.
            if (parts.any { it.get("Anchored") == true }) { statics.addAll(parts); continue }
            // The new body takes the old velocity of its first part, or zero when that part had no
            // body before the rebuild.
            val b = Body(parts, oldVel[parts.first()] ?: Vector3.ZERO); measure(b)
            if (parts.all { oldSleep.contains(it) }) b.sleeping = true   // stays asleep if all its parts were asleep
            bodies.add(b); for (p in parts) bodyOf[p] = b
        }
        for (p in statics) insertGrid(p)              // statics are reachable via spatial lookup
        // Only enabled movers are collected.
        movers.clear(); for (d in wsAll) if (d.className in MOVER_CLASSES && d.get("Enabled") != false) movers.add(d)
    }

    /**
     * Several codes share one row, and any code not listed falls through to the generic row.
     */
    private fun physProps(material: Int): FloatArray = when (material) {   // per-material [density, friction, elasticity]
        256, 288    -> floatArrayOf(0.7f, 0.3f, 0.5f)
        272         -> floatArrayOf(0.7f, 0.2f, 0.5f)
        528         -> floatArrayOf(0.35f, 0.48f, 0.2f)
        512         -> floatArrayOf(0.35f, 0.48f, 0.2f)
        784         -> floatArrayOf(2.56f, 0.20f, 0.17f)
        1040, 1088  -> floatArrayOf(7.85f, 0.4f, 0.25f)
        1056        -> floatArrayOf(7.85f, 0.35f, 0.25f)
        1312        -> floatArrayOf(0.7f, 0.35f, 0.05f)
        1376        -> floatArrayOf(2.36f, 0.8f, 0.2f)
        1280, 1284, 1344, 1360 -> floatArrayOf(0.9f, 0.4f, 0.10f)
        1536, 1552  -> floatArrayOf(0.919f, 0.02f, 0.15f) // near frictionless
        788, 800, 804, 820, 832, 836, 880, 896, 912 ->
            floatArrayOf(2.69f, 0.4f, 0.2f)
        816         -> floatArrayOf(2.4f, 0.7f, 0.2f)
        848         -> floatArrayOf(1.92f, 0.8f, 0.15f)
        864         -> floatArrayOf(2.4f, 0.4f, 0.17f)
        1392        -> floatArrayOf(2.16f, 0.5f, 0.05f)
        1296        -> floatArrayOf(1.6f, 0.5f, 0.05f)
        1568        -> floatArrayOf(2.40f, 0.25f, 0.2f)
        1072        -> floatArrayOf(2.7f, 0.4f, 0.25f)
        1328        -> floatArrayOf(0.9f, 0.3f, 0.03f)
        2311        -> floatArrayOf(1.3f, 1.5f, 0.95f)
        else        -> floatArrayOf(0.7f, 0.3f, 0.5f)     // generic
    }

    /** Per-part mass/friction/bounce from its Material, or a custom CustomPhysicalProperties override. */
    private fun measure(b: Body) {
        var m = 0f; var fr = 0f; var el = 0f; var vol = 0f
        for (p in b.parts) {
            // Volume is floored at 0.001, so a zero-sized part still adds mass and still counts in
            // the averages.
            val s = PartData.size(p); val v = (s.x*s.y*s.z).coerceAtLeast(.001f)
            val mp = physProps(PartData.material(p))
            val cp = p.get("CustomPhysicalProperties") as? PhysicalProps
            // A CustomPhysicalProperties value only overrides the material row when its custom
            // flag is set.
            val dens = if (cp != null && cp.custom) cp.density else mp[0]
            val f    = if (cp != null && cp.custom) cp.friction else mp[1]
            val e    = if (cp != null && cp.custom) cp.elasticity else mp[2]
            // Massless parts add no mass, but they still weigh into friction, elasticity and total
            // volume.
            if (p.get("Massless") != true) m += v * dens
            fr += f * v; el += e * v; vol += v
        }
        // Mass is floored at 0.01. Friction and elasticity are volume-weighted means: parts of
        // volume 1 and 3 with friction 0.4 and 0.2 give (0.4 + 0.6) / 4 = 0.25.
        b.mass = m.coerceAtLeast(.01f)
        if (vol > 0f) { b.friction = fr / vol; b.elasticity = el / vol }
        // World-space AABB of the whole assembly.
        var lo = Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE); var hi = -lo
        for (p in b.parts) { val (a0, a1) = Geometry.partAabb(p)
            lo = Vector3(min(lo.x,a0.x), min(lo.y,a0.y), min(lo.z,a0.z))
            hi = Vector3(max(hi.x,a1.x), max(hi.y,a1.y), max(hi.z,a1.z)) }
        // With no parts, lo stays above hi, so hasBox is not set and min and max keep their
        // earlier values.
        if (lo.x <= hi.x) { b.min = lo; b.max = hi; b.hasBox = true }
    }

    // The BasePart an attachment sits on, or null.
    private fun attPart(a: Instance?): Instance? = a?.parent?.takeIf { it.isA("BasePart") }
    // World position of an attachment, or null when it is not on a part.
    private fun attWorld(a: Instance?): Vector3? { val p = attPart(a) ?: return null; return PartData.cframe(p) * ((a!!.get("CFrame") as? CFrame)?.position ?: Vector3.ZERO) }
    // World frame of an attachment, or null when it is not on a part.
    private fun attAxis(a: Instance?): CFrame? { val p = attPart(a) ?: return null; return PartData.cframe(p) * ((a!!.get("CFrame") as? CFrame) ?: CFrame.IDENTITY) }
    /**
     * Reads a numeric property as a Float, falling back to d when the property is absent or is not
     * a Number.
     */
    private fun num(i: Instance, n: String, d: Float) = (i.get(n) as? Number)?.toFloat() ?: d
    /**
     * A missing or non-vector property reads as the zero vector.
     */
    private fun vec(i: Instance, n: String) = i.get(n) as? Vector3 ?: Vector3.ZERO

    /*
     * Steps the velocities and positions of physics bodies driven by the force, velocity, alignment
     * and constraint objects held in the movers list. applyMovers walks each enabled, parented mover
     * and, by its class name, changes the velocity of the body ends it reaches through its attachments
     * or its parent part, scaled by inverse mass. Several movers predict this step's gravity and steer
     * towards a wanted velocity, capped by the impulse their maximum force allows in one step.
     * solveDistanceConstraints runs four passes that push rope, rod and limited-spring ends back into
     * their length range and remove the velocity that would carry them further out.
     */

    private fun applyMovers(dt: Float) {
        if (movers.isEmpty()) return
        val g = gravity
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

    /*
     * Runs one frame of a play session. step clamps the time delta and fires RunService events to
     * scripts before and after the character, body and touch updates. It then advances the Lua runtime
     * and the camera, and logs per-phase timing averages every five simulated seconds. Loose bodies
     * fall under gravity and are pushed out of overlapping parts along the largest contact vector.
     * They then bounce, slow by friction and fall asleep after resting. An identity-keyed touch map
     * shared by the body step and the character check makes Touched fire only when a pair first meets
     * and TouchEnded only when it separates.
     */

    /**
     * Integrates loose bodies: gravity, collision push-out, bounce and friction,
     * sleeping at rest, and removal of bodies that fell below the destroy height.
     */
    private fun stepBodies(dt: Float) {
        val g = gravity
        // Defaults to -500 when the workspace value is missing or not a Number.
        val destroyY = (dm.workspace.get("FallenPartsDestroyHeight") as? Number)?.toFloat() ?: -500f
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
                val contacts = IdentityHashMap<Instance, MutableSet<Instance>>()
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
                        contacts.getOrPut(p) { Collections.newSetFromMap(IdentityHashMap()) }.add(pc)
                    }
                }
                for (p in b.parts) touching[p]?.toList()?.forEach { q ->
                    if (!isCharacterPart(q) && contacts[p]?.contains(q) != true) touchEnd(p, q)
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

    /**
     * The sets stay symmetric, and CanTouch blocks a pair only when it is exactly false; null
     * counts as touchable.
     */
    private fun touchBegin(a: Instance, b: Instance) {
        if (a.get("CanTouch") == false || b.get("CanTouch") == false) return
        val sa = touching.getOrPut(a) { java.util.Collections.newSetFromMap(java.util.IdentityHashMap()) }
        if (sa.add(b)) {
            touching.getOrPut(b) { java.util.Collections.newSetFromMap(java.util.IdentityHashMap()) }.add(a)
            rt.fire(a, "Touched", rt.wrap(b))
            rt.fire(b, "Touched", rt.wrap(a))
        }
    }
    /**
     * There is no CanTouch check, so a recorded pair can still end after CanTouch changes.
     */
    private fun touchEnd(a: Instance, b: Instance) {
        val sa = touching[a]
        if (sa?.remove(b) == true) {
            touching[b]?.remove(a)
            rt.fire(a, "TouchEnded", rt.wrap(b))
            rt.fire(b, "TouchEnded", rt.wrap(a))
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
            ?: hrp ?: return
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
        val rs = runService
        rt.fire(rs, "RenderStepped", LuaValue.valueOf(dt.toDouble()))
        rt.fire(rs, "PreRender", LuaValue.valueOf(dt.toDouble()))
        rt.fire(rs, "Stepped", LuaValue.valueOf(time), LuaValue.valueOf(dt.toDouble()))
        rt.fire(rs, "PreSimulation", LuaValue.valueOf(dt.toDouble()))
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
        rt.fire(rs, "PostSimulation", LuaValue.valueOf(dt.toDouble()))
        rt.fire(rs, "Heartbeat", LuaValue.valueOf(dt.toDouble()))
        val t6 = System.nanoTime()
        rt.step(dt)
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

    /*
     * Runs a play session: it drives a follow camera, picks the nearest usable ProximityPrompt and
     * turns touch input into Lua events. updateCamera either copies a Scriptable camera's CFrame or
     * eases yaw, pitch, zoom and eye height toward their targets, then shortens the distance when
     * static parts block the view. The input handlers cameraDrag, cameraZoom and keyTurn only move
     * those targets. The pointer and tap handlers first raycast the touch through aimMouse so the
     * Mouse table is current, then fire Mouse, UserInputService, ClickDetector and Tool signals.
     * triggerPrompt fires only on the prompt chosen by the last updatePrompts.
     */

    private fun updateCamera(dt: Float) {
        val camera = dm.workspace.get("CurrentCamera") as? Instance
        val cam = studio.camera
        // CameraType: 5 = Custom (default), 6 = Scriptable
        val camType = ((camera?.get("CameraType") as? EnumValue)?.value) ?: 5

        // Scriptable cameras are fully script-owned: the render camera just mirrors
        // CurrentCamera.CFrame and no smoothing runs.
        if (camType == 6 && camera != null) {
            (camera.get("CFrame") as? CFrame)?.let { cam.setFromCFrame(it) }
            firstPerson = false
        } else {
            // ── CameraMode → zoom limits (mode 1 locks first person) ──
            val (zMin, zMax) = zoomLimits()
            val mode = (player?.get("CameraMode") as? EnumValue)?.value
            val locked = mode == 1
            // Re-clamping every frame keeps distTarget valid when the zoom limits change after it
            // was set.
            distTarget = if (locked) zMin else distTarget.coerceIn(zMin, zMax)

            // ── rotation input: keyboard yaw, then Follow auto-rotate ──
            if (keyTurn != 0f) { yawTarget += keyTurn * dt * 2.6f; lastCamInput = time }
            if (Settings.cameraMode == "Follow" && !shiftLock && !firstPerson &&
                time - lastCamInput > 0.8 && lastDir.magnitude > 0.2f && grounded
            ) {
                val want = atan2((-lastDir.x).toDouble(), (-lastDir.z).toDouble()).toFloat()
                val da = wrapAngle(want - yawTarget)
                // Eases a fraction of the wrapped yaw gap each frame; for da = 1 rad and dt =
                // 0.016 the step is 1 − e^−0.0144 ≈ 0.0143 rad. Gaps of 2.2 rad or more are left
                // alone so the camera never swings round behind the view.
                if (kotlin.math.abs(da) < 2.2f) yawTarget += (1f - kotlin.math.exp((-0.9f * dt).toDouble()).toFloat()) * da
            }

            // ── smoothing ──
            val smooth = Settings.cameraSmoothing
            // Frame-rate-independent exponential smoothing: at dt = 1/60 the rate is 1 − e^−0.367
            // ≈ 0.31, so 31% of the remaining gap closes per frame; 1 snaps.
            val rate = if (smooth) 1f - kotlin.math.exp((-22f * dt).toDouble()).toFloat() else 1f
            camYaw += (yawTarget - camYaw) * rate
            camPitch += (pitchTarget - camPitch) * rate
            // Zoom smooths separately — snappy when off.
            camDist += (distTarget - camDist) *
                if (smooth) 1f - kotlin.math.exp((-14f * dt).toDouble()).toFloat() else 1f
            // Zooming under one unit also counts as first person, which disables v-clip,
            // auto-rotate and the shift-lock offset.
            firstPerson = locked || camDist < 1f

            cam.yaw = camYaw; cam.pitch = camPitch
            val subject: Vector3 = hrp?.let { PartData.cframe(it).position } ?: pos
            val headH = 1.5f
            val rawTarget = subject.plus(Vector3(0f, headH, 0f))
            // Smoothed Y on non-flat ground, snapped on large jumps or death.
            subjectY = if (subjectY.isNaN() || kotlin.math.abs(subjectY - rawTarget.y) > 6f) rawTarget.y
            else if (dead) rawTarget.y else approach(subjectY, rawTarget.y, 18f, dt)
            val target = Vector3(rawTarget.x, subjectY, rawTarget.z)

            // ── shift-lock offsets the focus so the character sits off-centre ──
            val push = if (shiftLock && !firstPerson) cam.right.times(1.75f) else Vector3.ZERO
            val focus = target.plus(push)

            // ── v-clip: shorten dist to the first static part along eye→camera
            // (transparent/pass-through parts are ignored). ──
            var allowed = camDist
            if (!firstPerson) {
                val dir = cam.forward.unaryMinus()
                val at = focus.plus(dir.times(camDist))
                // A box around the eye-to-camera segment, padded 0.5 on each axis, bounds the
                // parts the raycast considers.
                val wmin = Vector3(minOf(focus.x, at.x), minOf(focus.y, at.y), minOf(focus.z, at.z))
                    .minus(Vector3(0.5f, 0.5f, 0.5f))
                val wmax = Vector3(maxOf(focus.x, at.x), maxOf(focus.y, at.y), maxOf(focus.z, at.z))
                    .plus(Vector3(0.5f, 0.5f, 0.5f))
                // Only parts that collide, are under 25% transparent and are not the character can
                // block the camera.
                val hit = Geometry.raycast(query(wmin, wmax), focus, dir, camDist) { p ->
                    !isCharacterPart(p) && p.get("CanCollide") != false &&
                        PartData.transparency(p) < 0.25f
                }
                // The camera stops 0.4 short of the hit but no nearer than 0.5; a hit at t = 5
                // gives 4.6, a hit at t = 0.7 gives 0.5.
                allowed = hit?.let { maxOf(0.5f, it.t - 0.4f) } ?: camDist
                // fast in, eased out
                occluded = if (allowed < occluded) allowed else approach(occluded, allowed, 6f, dt)
                allowed = minOf(camDist, occluded)
            } else occluded = allowed

            // Places the camera behind the focus along its forward axis at the occlusion-limited
            // distance.
            cam.pos = focus.minus(cam.forward.times(allowed))

            // Publish back to the Lua-visible CurrentCamera.
            if (camera != null) {
                camera.set("CFrame", cam.cframe(), false)
                camera.set("Focus", CFrame.at(rawTarget), false)
            }
        }

        (camera?.get("FieldOfView") as? Number)?.let {
            // Applied in both camera modes; clamped to 1–120 degrees.
            cam.fov = it.toFloat().coerceIn(1f, 120f)
        }
    }

    /**
     * Chooses the nearest enabled prompt whose MaxActivationDistance (default 10) covers the root
     * part, or null.
     */
    private fun updatePrompts() {
        val here = hrp ?: run { activePrompt = null; return }
        if (dead || prompts.isEmpty()) { activePrompt = null; return }
        val p = PartData.cframe(here).position
        var best: Instance? = null
        var bestD = Float.MAX_VALUE
        for (pr in prompts) {
            if (pr.parent == null || pr.get("Enabled") == false) continue
            val parent = pr.parent ?: continue
            // A prompt's location comes from its parent part, its Attachment offset through the
            // attachment's parent, or a Model's pivot; any other parent skips the prompt.
            val pos = when {
                parent.isA("BasePart") -> PartData.cframe(parent).position
                parent.className == "Attachment" -> {
                    // the attachment's world position: parent part ⊗ its CFrame
                    val pp = parent.parent
                    if (pp != null) PartData.cframe(pp).times(
                        (parent.get("CFrame") as? CFrame)?.position ?: Vector3.ZERO
                    ) else null
                }
                parent.isA("Model") -> rt.api.modelPivot(parent).position
                else -> null
            } ?: continue
            val d = pos.minus(p).magnitude
            val max = (pr.get("MaxActivationDistance") as? Number)?.toFloat() ?: 10f
            // Strict < means that of two equally near prompts the earlier in the list wins.
            if (d <= max && d < bestD) { bestD = d; best = pr }
        }
        activePrompt = best
    }

    /**
     * Only sets the flag; the jump itself is not performed here.
     */
    fun requestJump() { jumpRequested = true }

    /** touch-drag → camera yaw and pitch. */
    fun cameraDrag(dx: Float, dy: Float) {
        // With sensitivity 1, a 100 px horizontal drag turns the yaw target 0.75 rad.
        val s = Settings.playCameraSensitivity * 0.0075f
        yawTarget -= dx * s
        // Pitch is capped at ±1.4 rad, just short of straight up or down.
        pitchTarget = (pitchTarget - dy * s).coerceIn(-1.4f, 1.4f)
        lastCamInput = time
    }

    fun cameraZoom(factor: Float) {
        val (zMin, zMax) = zoomLimits()
        // Factors above 1 zoom in: distance 20 with factor 2 becomes 10, then clamped to the
        // limits.
        distTarget = (distTarget / factor).coerceIn(zMin, zMax)
    }

    /**
     * ShiftLock availability: the setting must be on and
     * StarterPlayer.EnableMouseLockOption must not be false.
     */
    val shiftLockAllowed: Boolean
        get() {
            val settingOn = Settings.shiftLockSwitch
            // Comparing with false means a missing property still permits shift lock.
            return settingOn && dm.findService("StarterPlayer")
                ?.get("EnableMouseLockOption") != false
        }

    fun toggleShiftLock() {
        // If shift lock becomes unavailable, a toggle forces it off rather than flipping it.
        if (!shiftLockAllowed) { shiftLock = false; return }
        shiftLock = !shiftLock
    }

    // ── input ──────────────────────────────────────────────────────────────

    /** Raycast the touched pixel into the scene and keep Mouse.Hit/Target fresh.
     * Returns the hit, if any. */
    private fun aimMouse(xPx: Float, yPx: Float): RayHit? {
        // Positions reported to Lua are in dp, the pixel value divided by screen density.
        val d = studio.density
        lastTouchDp = Vector2(xPx / d, yPx / d)
        val (origin, dir) = studio.view.screenRay(xPx, yPx)
        // Character parts, fully transparent parts and the Mouse.TargetFilter
        // subtree never receive picks.
        val filter = (mouseTable?.get("TargetFilter")?.takeIf { it.isuserdata() })
            ?.touserdata() as? Instance
        val hit = Geometry.raycast(studio.renderParts(), origin, dir, 2000f) { part ->
            !isCharacterPart(part) && part.get("Transparency") != 1f &&
                (filter == null || (part !== filter && !part.isDescendantOf(filter)))
        }
        mouseTable?.let { m ->
            val hp = hit?.position ?: origin.plus(dir.times(1000f))
            m.set("Hit", LuaTypes.wrap(CFrame.lookAt(origin, hp).withPosition(hp)))
            m.set("Target", rt.wrap(hit?.part))
            // The surface is always reported as Top, whatever face was hit.
            m.set("TargetSurface", LuaTypes.wrap(EnumItemV("NormalId", "Top", 1)))
            m.set("X", LuaValue.valueOf((xPx / d).toDouble()))
            m.set("Y", LuaValue.valueOf((yPx / d).toDouble()))
            m.set("UnitRay", LuaTypes.wrap(Ray(origin, dir)))
            m.set("Origin", LuaTypes.wrap(CFrame.lookAt(origin, origin.plus(dir))))
            m.set("ViewSizeX", LuaValue.valueOf(studio.viewportSizeDp().x.toDouble()))
            m.set("ViewSizeY", LuaValue.valueOf(studio.viewportSizeDp().y.toDouble()))
        }
        return hit
    }

    private fun touchInput(xPx: Float, yPx: Float, stateName: String, stateValue: Int,
                           delta: Vector2 = Vector2(0f, 0f)): LuaTable {
        val d = studio.density
        return LuaTable().apply {
            set("UserInputType", LuaTypes.wrap(EnumItemV("UserInputType", "Touch", 7)))
            set("UserInputState", LuaTypes.wrap(EnumItemV("UserInputState", stateName, stateValue)))
            set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode", "Unknown", 0)))
            set("Position", LuaTypes.wrap(Vector3(xPx / d, yPx / d, 0f)))
            set("Delta", LuaTypes.wrap(Vector3(delta.x / d, delta.y / d, 0f)))
        }
    }

    /**
     * Each access also sets archivable to false on the UserInputService instance.
     */
    private fun uis() = dm.getService("UserInputService").apply { archivable = false }

    /** Touch went down → Mouse.Button1Down + InputBegan + TouchStarted. */
    fun pointerDown(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        // Stored so the next pointerMove can report the pixel delta.
        lastPointer = Vector2(xPx, yPx)
        mouseTable?.let { rt.fire(it, "Button1Down") }
        rt.fire(uis(), "InputBegan", touchInput(xPx, yPx, "Begin", 0), LuaValue.FALSE)
        rt.fire(uis(), "TouchStarted", touchInput(xPx, yPx, "Begin", 0), LuaValue.FALSE)
    }

    /** Drag move → Mouse.Move/Hit/Target + InputChanged + TouchMoved. */
    fun pointerMove(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        // A move with no preceding down reports a zero delta.
        val prev = lastPointer ?: Vector2(xPx, yPx)
        lastPointer = Vector2(xPx, yPx)
        mouseTable?.let { rt.fire(it, "Move") }
        val dt = touchInput(xPx, yPx, "Change", 1,
            Vector2(xPx - prev.x, yPx - prev.y))
        rt.fire(uis(), "InputChanged", dt, LuaValue.FALSE)
        rt.fire(uis(), "TouchMoved", dt, LuaValue.FALSE)
    }

    /** Touch released → Mouse.Button1Up + InputEnded + TouchEnded. */
    fun pointerUp(xPx: Float, yPx: Float) {
        aimMouse(xPx, yPx)
        lastPointer = null
        mouseTable?.let { rt.fire(it, "Button1Up") }
        rt.fire(uis(), "InputEnded", touchInput(xPx, yPx, "End", 2), LuaValue.FALSE)
        rt.fire(uis(), "TouchEnded", touchInput(xPx, yPx, "End", 2), LuaValue.FALSE)
    }

    /**
     * A tap → TouchTap (and TouchTapInWorld on a hit), a ClickDetector in range, and the equipped Tool's Activated;
     * with Settings.movementMode "Tap to Move", the character also walks to the hit point.
     */
    fun tap(xPx: Float, yPx: Float) {
        val d = studio.density
        // The ray origin serves as the distance origin for ClickDetectors when there is no root
        // part.
        val (old, _) = studio.view.screenRay(xPx, yPx)
        val hit = aimMouse(xPx, yPx)
        // UserInputService.TouchTap always, TouchTapInWorld only when a part was hit.
        // Both carry the touch position and gameProcessedEvent = false.
        val uis = uis()
        rt.fire(uis, "TouchTap",
            LuaTable().apply { set(1, LuaTypes.wrap(Vector2(xPx / d, yPx / d))) }, LuaValue.FALSE)
        hit?.let {
            rt.fire(uis, "TouchTapInWorld",
                LuaTypes.wrap(Vector2(xPx / d, yPx / d)), LuaValue.FALSE)
            if (Settings.movementMode == "Tap to Move") moveToTarget = it.position
        }
        // the nearest ClickDetector on the touched part/ancestor, within distance
        hit?.let { h ->
            var part: Instance? = h.part
            // Climbs from the hit part toward workspace; the first ClickDetector found ends the
            // search, even when it is out of range and does not fire.
            while (part != null && part !== dm.workspace) {
                val cd = part.findFirstChildOfClass("ClickDetector")
                if (cd != null) {
                    // ClickDetectors default to a range of 32 units, measured to the hit point
                    // rather than to the part.
                    val cdMax = (cd.get("MaxActivationDistance") as? Number)?.toFloat() ?: 32f
                    val from = hrp?.let { PartData.cframe(it).position } ?: old
                    if (h.position.minus(from).magnitude <= cdMax)
                        rt.fire(cd, "MouseClick", rt.wrap(player))
                    break
                }
                part = part.parent
            }
        }
        equipped?.let { rt.fire(it, "Activated") }
    }

    /**
     * Fires Triggered, then the service-wide PromptTriggered, then TriggerEnded, in that order; it
     * does nothing when no prompt is in range.
     */
    fun triggerPrompt() {
        val pr = activePrompt ?: return
        rt.fire(pr, "Triggered", rt.wrap(player))
        rt.fire(dm.getService("ProximityPromptService").apply { archivable = false },
            "PromptTriggered", rt.wrap(pr), rt.wrap(player))
        rt.fire(pr, "TriggerEnded", rt.wrap(player))
    }

    /*
     * Runs the play-mode chat log, speech bubbles, backpack and tool equipping, touch action buttons
     * and a mouse table for scripts. Chat text goes through sendChat, which either runs a slash
     * command or logs a coloured line, shows a bubble on the character's Head and fires Chatted and
     * TextChatService events. Equipping moves a tool under the character, records each part's offset
     * from the tool's Handle, sets physicsDirty and fires Equipped with the cached mouse table;
     * unequip moves the tool back to the Backpack. Chat and equip do nothing until player and
     * character are set.
     */

    // Chat log, speech bubbles, the player's backpack and tools, touch actions and the mouse object
    // exposed to scripts.
    // ── chat / tools (backpack + equip) ————————————————————————————————

    /**
     * Builds the table once and caches it in mouseTable, so Hit, Origin, UnitRay and the view size
     * stay as they were on the first call.
     */
    fun mouseValue(): LuaValue {
        mouseTable?.let { return it }
        val m = LuaTable()
        m["Hit"] = LuaTypes.wrap(CFrame.IDENTITY)
        m["Target"] = LuaValue.NIL; m["X"] = LuaValue.valueOf(0); m["Y"] = LuaValue.valueOf(0)
        m["ViewSizeX"] = LuaValue.valueOf(studio.viewportSizeDp().x.toDouble()); m["ViewSizeY"] = LuaValue.valueOf(studio.viewportSizeDp().y.toDouble())
        m["Icon"] = ""; m["TargetFilter"] = LuaValue.NIL
        m["Origin"] = LuaTypes.wrap(studio.camera.cframe())
        m["UnitRay"] = LuaTypes.wrap(Ray(studio.camera.pos, studio.camera.forward))
        m["ClassName"] = "PlayerMouse"; m["Name"] = "Instance"
        val mt = LuaTable(); mt["__type"] = LuaValue.valueOf("Instance")
        // Only called for keys the table does not hold itself. Each event name maps to a signal
        // keyed on this table, GetPropertyChangedSignal("X") gives the signal "Changed:X", IsA is
        // true for Mouse, PlayerMouse and Instance, and any other key gives nil.
        mt["__index"] = fn2 { _, k ->
            when (val key = k.tojstring()) {
                "Changed" -> rt.api.signal(m, "Changed")
                "GetPropertyChangedSignal" -> fnv { a -> rt.api.signal(m, "Changed:" + a.arg(2).tojstring()) }
                "Button1Down", "Button2Down" -> rt.api.signal(m, key)
                "IsA" -> fnv { a -> LuaValue.valueOf(a.arg(2).tojstring() in setOf("Mouse","PlayerMouse","Instance")) }
                "Idle", "Move", "KeyUp", "KeyDown", "WheelForward", "WheelBackward",
                "Button1Up", "Button2Up" -> rt.api.signal(m, key)
                else -> LuaValue.NIL
            }
        }
        m.setmetatable(mt); mouseTable = m
        return m
    }

    // alternating-sign character sum picks a stable colour per name
    fun nameColor(name: String): Int {
        // A palette of eight colours indexed by the character sum below.
        val colors = intArrayOf(-186045, -16669953, -16599209, -9751940, -2456255,
            -668368, -1525048, -2636390)
        // Example for "ab" (even length): i=0 gives rev=2, and 2%4>=2 makes it -97; i=1 gives
        // rev=1, so +98; the sum is 1, which picks colors[1]. For odd lengths rev is one lower,
        // which shifts where the signs flip.
        val sum = name.foldIndexed(0) { i, a, c ->
            var code = c.code
            var rev = name.length - i
            if (name.length % 2 == 1) rev--
            if (rev % 4 >= 2) code = -code
            a + code
        }
        // floorMod keeps the index between 0 and 7 even when the sum is negative.
        return colors[Math.floorMod(sum, colors.size)]
    }

    private fun addLine(l: ChatLine) { chatLines += l; while (chatLines.size > 200) chatLines.removeAt(0); chatVersion++ }
    fun systemMessage(text: String, color: Int = 0xFFE6E6E6.toInt()) = addLine(ChatLine(null, text, color, true))

    /**
     * Blank input or a missing player returns without doing anything.
     */
    fun sendChat(raw: String) {
        val text = raw.trim(); if (text.isEmpty()) return
        val p = player ?: return
        if (text.startsWith("/")) {
            val cmd = text.substring(1).trim(); val lc = cmd.lowercase()
            when {
                // A slash command that matches none of these branches falls through and is posted
                // as ordinary chat.
                lc == "?" || lc == "help" -> { listOf("/e <emote> — wave, point, cheer, dance", "/clear — clear the chat", "/shiftlock — toggle shift lock").forEach { systemMessage(it, 0xFFB4B4B4.toInt()) }; return }
                lc == "clear" || lc == "cls" -> { chatLines.clear(); chatVersion++; return }
                lc == "shiftlock" -> { toggleShiftLock(); return }
                // Emote commands fire Chatted but are neither logged nor shown as a bubble; dance2
                // and dance3 collapse to "dance", and unknown names set emote to null.
                lc.startsWith("e ") || lc.startsWith("emote ") -> {
                    emote = when (val e = lc.substringAfter(' ').trim()) { "wave", "point", "cheer", "dance", "dance2", "dance3" -> if (e.startsWith("dance")) "dance" else e; else -> null }
                    emoteTime = 0f
                    if (emote == null) systemMessage("You can't use that emote.", 0xFFB4B4B4.toInt())
                    rt.fire(p, "Chatted", LuaValue.valueOf(text)); return
                }
            }
        }
        // Uses the name when DisplayName is missing or empty, while the colour always comes from
        // the name.
        val name = p.get("DisplayName").let { (it as? String)?.ifEmpty { null } ?: p.name }
        addLine(ChatLine(name, text, nameColor(p.name), false))
        character?.findFirstChild("Head")?.let { bubble(it, text) }
        rt.fire(p, "Chatted", LuaValue.valueOf(text))
        // The TextChatService message is only sent when the RBXGeneral channel exists; it is fired
        // first on the channel and then on the service.
        val tcs = dm.findService("TextChatService")?.findFirstChild("TextChannels")?.findFirstChild("RBXGeneral")
        if (tcs != null) {
            val msg = LuaTable().apply {
                set("Text", text); set("PrefixText", "$name:")
                set("Status", LuaTypes.wrap(EnumItemV("TextChatMessageStatus", "Success", 1)))
                set("TextSource", LuaTable().apply { set("UserId", LuaValue.valueOf((p.get("UserId") as? Number)?.toDouble() ?: 1.0)); set("Name", p.name) })
                set("TextChannel", rt.wrap(tcs))
            }
            rt.fire(tcs, "MessageReceived", msg)
            rt.fire(dm.getService("TextChatService"), "MessageReceived", msg)
        }
    }

    // speech bubbles
    fun bubble(part: Instance, text: String) {
        // At most three bubbles per part: the oldest go so that two remain before the new one.
        bubbles.filter { it.part === part }.dropLast(2).forEach { bubbles.remove(it) }
        /**
         * Bubble text is cut to 200 characters.
         */
        bubbles += Bubble(part, text.take(200))
    }
    /**
     * Ages each bubble by dt and removes it after 12 units of age or once its part has no parent;
     * the iterator allows removal during the loop.
     */
    private fun stepBubbles(dt: Float) {
        if (bubbles.isEmpty()) return
        val it = bubbles.iterator()
        while (it.hasNext()) { val b = it.next(); b.age += dt; if (b.age > 12f || b.part.parent == null) it.remove() }
    }

    /**
     * Shows at most the first four ValueBase children. A whole-number double below 1e15 prints
     * without decimals (3.0 gives "3"), other doubles go through fmtNum, an Instance shows its
     * name and null shows "-".
     */
    fun leaderstats(): List<Pair<String, String>> {
        val ls = player?.findFirstChild("leaderstats") ?: return emptyList()
        return ls.children.filter { it.isA("ValueBase") }.take(4).map { it.name to when (val v = it.get("Value")) {
            is Double -> if (v == floor(v) && abs(v) < 1e15) v.toLong().toString() else fmtNum(v.toFloat())
            is Float -> fmtNum(v); is Number -> v.toLong().toString(); is Boolean -> if (v) "true" else "false"
            is Instance -> v.name; null -> "-"; else -> v.toString()
        } }
    }
    fun backpackTools(): List<Instance> {
        val bp = player?.findFirstChild("Backpack") ?: return emptyList()
        val all = bp.children.filter { it.className == "Tool" || it.className == "HopperBin" }.toMutableList()
        // The equipped tool sits under the character rather than the Backpack, so it is put first
        // to keep it in the list.
        equipped?.let { if (it !in all) all.add(0, it) }
        return all
    }
    /**
     * Needs a character; equipping the tool already held is a no-op, and the current tool is
     * unequipped first so only one is held.
     */
    fun equip(tool: Instance) {
        val ch = character ?: return
        if (equipped === tool) return
        unequip()
        tool.setParent(ch); equipped = tool
        toolOffsets.clear()
        tool.findFirstChild("Handle")?.let { handle ->
            val hcf = PartData.cframe(handle)
            // Stores inverse(Handle) * part, so Handle's CFrame times the offset gives the part's
            // CFrame back, and the Handle's own offset is identity.
            for (p in tool.descendants()) if (p.isA("BasePart")) toolOffsets[p] = hcf.inverse() * PartData.cframe(p)
        }
        physicsDirty = true
        // Equipped receives the same cached mouse table that scripts get elsewhere.
        rt.fire(tool, "Equipped", mouseValue())
    }
    fun unequip() {
        val t = equipped ?: return
        equipped = null
        t.setParent(player?.findFirstChild("Backpack"))
        physicsDirty = true
        rt.fire(t, "Unequipped")
    }
    fun toggleTool(t: Instance) { if (equipped === t) unequip() else equip(t) }

    // ── action buttons ——————————————————————————————————————————————————
    /**
     * Only bindings that ask for a touch button are stored; binding the same name again replaces
     * the entry and resets its title to the name. LinkedHashMap keeps the buttons in the order
     * they were bound.
     */
    fun bindAction(name: String, fn: LuaValue, touchButton: Boolean) { if (touchButton) actions[name] = ActionButton(name, fn, name) }
    fun unbindAction(name: String) { actions.remove(name) }
    fun unbindAll() = actions.clear()
    fun setActionTitle(name: String, title: String) { actions[name]?.title = title }
    /**
     * Runs the bound function in a spawned call with (name, state, input), where input reports a
     * Touch at position zero and Begin or End depends on the begin flag.
     */
    fun pressAction(name: String, begin: Boolean) {
        val a = actions[name] ?: return
        val state = if (begin) EnumItemV("UserInputState", "Begin", 0) else EnumItemV("UserInputState", "End", 2)
        val input = LuaTable().apply {
            set("UserInputType", LuaTypes.wrap(EnumItemV("UserInputType","Touch",7)))
            set("UserInputState", LuaTypes.wrap(state)); set("KeyCode", LuaTypes.wrap(EnumItemV("KeyCode","Unknown",0)))
            set("Position", LuaTypes.wrap(Vector3.ZERO))
        }
        rt.spawn(a.fn, LuaValue.varargsOf(arrayOf<LuaValue>(LuaValue.valueOf(name), LuaTypes.wrap(state), input)))
    }

    /**
     * Every character part reports the one shared character velocity, other parts report their
     * Body's velocity, and a part with no Body gives null.
     */
    fun velocityOf(p: Instance): Vector3? = if (isCharacterPart(p)) vel else bodyOf[p]?.vel

    /*
     * Holds the play-time state of one controlled character (position, velocity, grounded and climbing
     * flags, a pending jump, move targets) and a table of simulated bodies keyed by part identity.
     * Script-facing entry points compare their humanoid argument by reference against the one stored
     * humanoid, so calls for any other humanoid are ignored or answer zero or false. Velocity writes
     * go either to the character's own fields or to the part's Body, which wakes it. End lets contact
     * code read and write velocity, inverse mass and position the same way whether a side is a body,
     * the character or immovable, and the companion assembles a default six-part rig.
     */

    // Velocity and movement entry points, small accessors, the nested helper types (action buttons,
    // bubbles, chat lines, bodies, debris, joints, script tracks) and the builder for the default R6 rig.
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

    companion object {
        const val AVATAR_PLAYER_CHOICE = 2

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
}
