/*
 * Plays script-created animation tracks on rigs and poses every rig except the player's character
 * by walking its joints. loadTrack registers a ScriptTrack, and playTrack, stopTrack and
 * adjustTrack change its state and fire Lua events on its table through rt. Once per step,
 * stepScriptTracks starts tracks whose clip has arrived, reports loops and ends, advances one
 * AnimPlayer per rig and calls poseRig. poseRig writes part CFrames in an order that buildRig
 * computes and rigJoints caches. transformFor picks one joint transform from scripted character
 * tracks, the default animator or stored poses.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.lua.LuaRuntime
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.net.AssetFetcher
import java.util.IdentityHashMap
import org.luaj.vm2.LuaTable

class PlaySession(private val rt: LuaRuntime) : TreeListener {
    private var animator: DefaultAnimate? = null
    private var character: Instance? = null
    private var isR15 = false
    private var player: Instance? = null
    private var time = 0.0
    /**
     * Set only while poseRig writes part CFrames, and cleared in a finally block so a failing
     * joint cannot leave it set.
     */
    private var writing = false
    /**
     * Joint name mapped to an angle that transformFor applies as a Z rotation when the rig is not
     * R15.
     */
    private val motorAngle = HashMap<String, Float>()
    /**
     * Joint name mapped to three angles in X, Y, Z order, used by transformFor for R15 rigs.
     */
    private val r15Pose = HashMap<String, FloatArray>()
    private val scriptTracks = ArrayList<ScriptTrack>()
    private val rigPlayers = IdentityHashMap<Instance, AnimPlayer>()
    /**
     * Session time when a character track of priority rank 1 or lower was last seen playing.
     */
    private var customAnimateAt = 0.0
    /**
     * Per rig, the root part and the joints in breadth-first order, built lazily by poseRig and
     * dropped when the rig goes idle.
     */
    private val rigJoints = IdentityHashMap<Instance, Pair<Instance, List<RigJoint>>>()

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

    private class Joint(val inst: Instance, val p0: Instance, val p1: Instance,
                        val motor: Boolean, val fixed: CFrame?) {
        val name: String get() = inst.name
    }

    private class RigJoint(val inst: Instance, val p0: Instance, val p1: Instance,
                           val motor: Boolean, val fixed: CFrame?)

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
}
