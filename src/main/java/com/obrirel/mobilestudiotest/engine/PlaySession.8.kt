package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.TreeListener
import com.obrirel.mobilestudiotest.model.Vector3
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Physics state lives in the fields below, and rebuildPhysics recreates all of it together rather
 * than patching individual parts.
 */
class PlaySession : TreeListener {

    /**
     * Every descendant of the equipped instance is left out of the simulated set, so the equipped
     * tool never gets a Body or joins an assembly.
     */
    private var equipped: Instance? = null
    private val studio: Studio
    private val dm: DataModel
    private var prompts: ArrayList<Instance>
    private val movers: ArrayList<Instance>
    private val bodies: ArrayList<Body>
    /**
     * Keyed by identity, so a lookup depends on the exact Instance object and not on any equals
     * override.
     */
    private val bodyOf: IdentityHashMap<Instance, Body>
    private val statics: MutableSet<Instance>
    /**
     * Cleared on every rebuild and refilled only with static parts; bodies are never inserted
     * here.
     */
    private val grid: HashMap<Long, ArrayList<Instance>>
    private val cellsOf: IdentityHashMap<Instance, LongArray>
    private val bigParts: ArrayList<Instance>
    private var physicsDirty = false
    private val HOLD_TOGETHER: Set<String>
    private val MOVER_CLASSES: Set<String>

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
                    // A SpringConstraint attached to an anchored part does not join the assemblies.
                    if (j.className == "SpringConstraint" && ((a != null && a.get("Anchored") == true) || (b != null && b.get("Anchored") == true))) continue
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

}
