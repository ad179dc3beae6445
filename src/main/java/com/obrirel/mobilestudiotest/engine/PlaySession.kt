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
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.fnv
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.RobloxApi
import java.util.Collections
import java.util.IdentityHashMap
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue

// Members used here and declared elsewhere in this class:
//   private fun addPlayerModule(ps: Instance)
//   private fun setupTextChat()
//   fun maybeRunScript(s: Instance)
//   fun spawnCharacter()
//   fun systemMessage(text: String, color: Int)
//   private class Body
//   inner class ScriptTrack
class PlaySession(val studio: Studio, val dm: DataModel) : TreeListener {

    /**
     * Created with the session and linked back to it through setPlay at construction, so it exists
     * before start writes globals into it.
     */
    val rt = LuaRuntime(studio, dm, true).also { it.setPlay(this) }
    var player: Instance? = null
    var character: Instance? = null

    /**
     * Looked up again on every access rather than cached, and each lookup sets archivable to false
     * on the service again.
     */
    private val runService: Instance get() = dm.getService("RunService").apply { archivable = false }
    private var time = 0.0
    private var pos = Vector3(0f, 10f, 0f)
    private var vel = Vector3.ZERO
    private var grounded = false
    private var seated: Instance? = null
    private var seatCooldown = 0f
    private var lastDir = Vector3.ZERO
    private var charMinY = -3f
    private var charMaxY = 2f
    private var charHalfXZ = 1f
    /**
     * Read from Workspace on every access, so a script that changes Gravity takes effect at once.
     * A missing or non-numeric value falls back to 196.2.
     */
    private val gravity: Float get() = (dm.workspace["Gravity"] as? Number)?.toFloat() ?: 196.2f
    /**
     * An IdentityHashMap, so two distinct instances that compare equal still get separate entries,
     * as in the other identity maps here.
     */
    private val offsets = IdentityHashMap<Instance, CFrame>()
    var controlsEnabled = true
    var camYaw = 0f
    var camPitch = -0.35f
    var camDist = 14f
    private var pitchTarget = -0.35f
    private var distTarget = 14f
    private var occluded = 1000f
    /**
     * Starts as NaN, and any ordinary comparison against NaN is false until a real value is
     * stored.
     */
    private var subjectY = Float.NaN
    val actions = LinkedHashMap<String, ActionButton>()
    private var lastCamInput = -10.0
    private var prompts = ArrayList<Instance>()
    private val toolOffsets = IdentityHashMap<Instance, CFrame>()
    val chatLines = ArrayList<ChatLine>()
    val bubbles = ArrayList<Bubble>()
    /**
     * Four core GUI flags on one line, all shown by default.
     */
    var coreChat = true; var corePlayerList = true; var coreBackpack = true; var coreHealth = true
    private val movers = ArrayList<Instance>()
    private val bodies = ArrayList<Body>()
    private val bodyOf = IdentityHashMap<Instance, Body>()
    /**
     * An identity-based set built from an IdentityHashMap, the same pattern used for
     * startedScripts.
     */
    private val statics = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
    /**
     * Maps a Long cell key to the instances listed under it, and cellsOf records, per instance,
     * the keys it is listed under.
     */
    private val grid = HashMap<Long, ArrayList<Instance>>()
    private val cellsOf = IdentityHashMap<Instance, LongArray>()
    private val bigParts = ArrayList<Instance>()
    private var physicsDirty = true
    private val touching = IdentityHashMap<Instance, Set<Instance>>()
    private val startedScripts = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())

    private val CELL = 32f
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

    /**
     * Has the same fields as RigJoint. fixed is nullable, and name reads the instance's current
     * name on each access rather than storing it.
     */
    private class Joint(
        val inst: Instance, val p0: Instance, val p1: Instance,
        val motor: Boolean, val fixed: CFrame?
    ) { val name get() = inst.name }

    private class RigJoint(val inst: Instance, val p0: Instance, val p1: Instance,
                           val motor: Boolean, val fixed: CFrame?)
    private val jointOrder = ArrayList<Pair<Joint, Boolean>>()
    private val rigid = IdentityHashMap<Instance, CFrame>()
    private var avatarApplied = -1
    private val motorAngle = HashMap<String, Float>()
    private val r15Pose = HashMap<String, FloatArray>()
    private var isR15 = false
    private var lastState = "Running"
    private val scriptTracks = ArrayList<ScriptTrack>()
    private var animator: DefaultAnimate? = null
    private val rigPlayers = IdentityHashMap<Instance, AnimPlayer>()
    private var customAnimateAt = -100.0
    private val rigJoints = IdentityHashMap<Instance, Pair<Instance, List<RigJoint>>>()

    class ActionButton(val name: String, val fn: LuaValue, var title: String)
    class Bubble(val part: Instance, val text: String, var age: Float = 0f)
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
        b.set("setControlsEnabled", fnv { a ->
            controlsEnabled = a.arg1().toboolean(); LuaValue.NONE
        } as LuaValue)
        b.set("getMoveVector", fnv {
            LuaValue.varargsOf(LuaValue.valueOf(0.0), LuaValue.valueOf(0.0))
        } as LuaValue)
        b.set("setShiftLock", fnv { a -> shiftLock = a.arg1().toboolean(); LuaValue.NONE } as LuaValue)
        b.set("isShiftLock", fnv { LuaValue.valueOf(shiftLock) } as LuaValue)
        rt.globals["__MobileStudioPlayer"] = b
    }

    private class Debris(val part: Instance, var vel: Vector3, var spin: Vector3)
    private val debris = ArrayList<Debris>()
    private val prof = FloatArray(8); private var profT = 0f; private var profN = 0
    private var airTime = 0f
    private var lastPointer: Vector2? = null
    private var lastWritten: CFrame? = null
    private var scriptMoveDir: Vector3? = null
    private var playAsTemplate: Instance? = null
    private var playAsYaw: Float? = null
    private var renderFacing = 0f
    private var writing = false
    /**
     * Writable only inside the session, which is where the bridge's setShiftLock assigns it.
     */
    var shiftLock = false
        private set

    var equipped: Instance? = null
        private set

    /**
     * These fields are volatile, so a write on one thread is visible to other threads that read
     * them.
     */
    @Volatile var activePrompt: Instance? = null
    @Volatile var chatVersion = 0
    @Volatile var keyTurn = 0f
    @Volatile var lastTouchDp: Vector2? = null
    var firstPerson = false
        private set
    private var climbing = false
    private var dead = false
    private var deadTimer = 0f
    private var dressable = false
    private var emote: String? = null
    private var emoteTime = 0f
    private var facing = 0f
    private var hrp: Instance? = null
    private var humanoid: Instance? = null
    private var idleT = 0f
    private var jumpAnimTime = 0f
    private var jumpHeld = false
    private var jumpRequested = false
    private var mouseTable: LuaTable? = null
    private var moveToTarget: Vector3? = null
    private var walkT = 0f
    private var yawTarget = 0f

    companion object {
        const val AVATAR_PLAYER_CHOICE = 2
    }

}
