/*
 * Runs a play session: it decides which scripts may start and starts each one at most once,
 * installs a Lua PlayerModule whose Controls and Cameras call back into Kotlin through a bridge
 * table, and creates the default text chat channels. As a TreeListener it keeps the physics caches
 * (bodies, the static grid, movers) in step with workspace edits, patching them in place where it
 * can and otherwise setting physicsDirty to ask for a full rebuild. Writes the session makes
 * itself are wrapped in the writing flag so propChanged ignores them. lateAvatar re-dresses or
 * respawns the character whenever Avatar's version moves past the one already applied.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.lua.LuaTypes
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3

import java.util.Collections
import java.util.IdentityHashMap

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

class PlaySession(
    private val studio: Studio,
    private val dm: DataModel,
    private val rt: LuaRuntime,
) : TreeListener {
    private var character: Instance? = null
    /**
     * Together with dressable, gates lateAvatar: no avatar is applied while the character is dead.
     */
    private var dead = false
    private var dressable = false
    private var hrp: Instance? = null
    private var isR15 = false
    private var player: Instance? = null
    private var shiftLock = false
    /**
     * True only while lateAvatar writes to the character, so propChanged does not react to those
     * changes.
     */
    private var writing = false
    private var lastDir = Vector3.ZERO
    /**
     * Keyed by identity; holds each avatar part's CFrame relative to the root part.
     */
    private val offsets = IdentityHashMap<Instance, CFrame>()
    private var controlsEnabled = true
    private val movers = ArrayList<Instance>() // Constraint + BodyMover cache
    private val bodies = ArrayList<Body>()
    /**
     * Maps every part of a body to that body, so a removed or changed part can find its body in
     * one lookup.
     */
    private val bodyOf = IdentityHashMap<Instance, Body>()
    /**
     * Anchored parts kept in the static grid; each is inserted with insertGrid when added here and
     * removed with removeGrid when taken out.
     */
    private val statics = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
    /**
     * Once true, childAdded and childRemoved stop patching, since a full rebuild will recompute
     * everything.
     */
    private var physicsDirty = false
    /**
     * Identity set that keeps maybeRunScript from starting the same script twice.
     */
    private val startedScripts = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
    /**
     * The Avatar.version last dressed onto the character; lateAvatar does nothing while the two
     * match.
     */
    private var avatarApplied: Int = 0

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

}
