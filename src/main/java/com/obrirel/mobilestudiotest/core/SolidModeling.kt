/*
 * Builds and caches constructive-solid-geometry meshes for union, intersection and negated-part
 * operations, and implements the editor commands that create and split them. result() is the entry
 * point. It hashes an operation's source parts into a signature and returns the cached Result when
 * that signature matches; otherwise it calls compute(), which turns each source into polygons,
 * combines them, subtracts negated sources and recenters the mesh. Nested operations recurse
 * through result() via scaledPolys. Two weak maps, cache and failed, share per-operation state
 * across threads. negate, combine and separate change the tree under studio.lock inside one undo
 * step, then post listener notifications to the main thread.
 */
package com.obrirel.mobilestudiotest.core

import com.obrirel.mobilestudiotest.engine.Csg
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.InstanceFactory
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.render.UnionMeshes
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Constructive solid geometry for unions, negations and intersections.
 *
 * Each operation's source parts are turned into polygons, CSG'd together
 * (union / subtract / intersect), and the resulting mesh is kept for
 * the operation itself.
 *
 * The operation part keeps a box as its "size", and the mesh is scaled
 * to that box.
 */
object SolidModeling {

    /** One face color/transparency of a result, in stable source order. */
    class Style(val color: Color3, val transparency: Float)

    /**
     * Output of compute: the renderer reads tris and styles, and separate reads offset and
     * initialSize. Style i belongs to the faces tagged with attributeId i.
     */
    class Result(
        /** The result solid, centered on its own bounding box. */
        val polys: List<Csg.Polygon>,
        /** Those polygons triangulated and grouped per source style: attributeId -> triangle floats. */
        val tris: Map<Int, FloatArray>,
        /** Styles for attributeId 0..n-1. */
        val styles: List<Style>,
        /** Hash of the inputs that produced this (geometry, colors, child results). */
        val sig: Long,
        /** The size the operation had at compute time; the mesh scales from here. */
        val initialSize: Vector3,
        /** Where the mesh's local origin sits relative to the reference box's center. */
        val offset: Vector3
    )

    /**
     * Weak keys let an entry drop once its operation is no longer referenced; an entry counts only
     * while its sig equals the current signature.
     */
    private val cache = Collections.synchronizedMap(WeakHashMap<Instance, Result>())

    /** Ops whose input signature failed to build: don't retry until the inputs change. */
    private val failed = Collections.synchronizedMap(WeakHashMap<Instance, Long>())

    /** Source parts of an operation, in child order. */
    fun sources(op: Instance): List<Instance> =
        op.children.filter { it.isA("BasePart") }

    /** `i` is a union or intersection (a negated part is not). */
    fun isOperation(i: Instance): Boolean =
        i.isA("PartOperation") && i.className != "NegateOperation"

    /** An operation that still holds source parts it can be split into. */
    fun canSeparate(op: Instance): Boolean =
        isOperation(op) && sources(op).isNotEmpty()

    /**
     * Reference frame and size the mesh space is measured in: the
     * bounding box of all the source parts.
     */
    private fun reference(srcs: List<Instance>): Pair<CFrame, Vector3>? {
        // Bounds span every source, negated ones included; for example, parts covering x from -1
        // to 3 give a center of 1 and a width of 4.
        val (mn, mx) = Geometry.boundsOf(srcs) ?: return null
        // The frame is built only from the box center, so mesh space is centered on the world box.
        return CFrame.at((mn + mx) / 2f) to (mx - mn)
    }

    /**
     * Everything that influences the result. Child results are folded
     * in so editing a sub-operation rebuilds the parent too.
     */
    private fun signature(op: Instance, srcs: List<Instance>): Long {
        // Seeding with the class name and the UsePartColor flag means switching union to
        // intersection, or toggling the flag, changes the hash.
        var h = op.className.hashCode() * 31L + (op["UsePartColor"] == true).hashCode()
        // Sources are folded in order, so reordering children changes the hash, as does any move,
        // resize, shape change, recolor or transparency change of a source.
        for (s in srcs) {
            h = h * 31 + s.className.hashCode()
            h = h * 31 + PartData.cframe(s).hashCode()
            h = h * 31 + PartData.size(s).hashCode()
            h = h * 31 + PartData.shape(s)
            h = h * 31 + PartData.color(s).hashCode()
            h = h * 31 + PartData.transparency(s).hashCode()
            // A nested operation contributes its own signature through a recursive result() call,
            // or 0 when it can't be computed.
            if (isOperation(s)) h = h * 31 + (result(s)?.sig ?: 0L)
        }
        // by default each source's own color is carried over;
        // with UsePartColor all faces take the operation's color
        if (op["UsePartColor"] == true) h = h * 31 + PartData.color(op).hashCode()
        return h
    }

    /** The CSG result for an operation, computed (and cached) on demand. */
    fun result(op: Instance): Result? {
        if (!isOperation(op)) return null
        val srcs = sources(op)
        if (srcs.isEmpty()) return null
        val sig = signature(op, srcs)
        // A cached result is reused only if nothing hashed has changed since it was built.
        cache[op]?.let { if (it.sig == sig) return it }
        // A failure recorded under the same signature returns null at once; once the signature
        // changes, the build is tried again.
        failed[op]?.let { if (it == sig) return null }
        return try {
            // Only successful builds reach the cache.
            compute(op, srcs, sig).also { cache[op] = it }
        } catch (e: Exception) {
            // The failing signature is recorded, so repeated calls don't redo the work or repeat
            // the warning.
            failed[op] = sig
            OutputLog.warn("Couldn't build ${op.name}: ${e.message ?: e}")
            null
        }
    }

    private fun compute(op: Instance, srcs: List<Instance>, sig: Long): Result {
        val (ref, size) = reference(srcs) ?: throw IllegalStateException("no parts")
        val styles = ArrayList<Style>()
        val usePart = op["UsePartColor"] == true
        // negated sources are subtracted after the others are combined
        val positive = srcs.filter { it.className != "NegateOperation" }
        val negative = srcs.filter { it.className == "NegateOperation" }

        fun polysOf(s: Instance): List<Csg.Polygon> {
            // The id is read before the add, so ids run 0, 1, 2 in call order: positive sources
            // first, then negated ones.
            val attrId = styles.size
            // by default each source's own color and transparency are
            // carried over; UsePartColor recolors every face (transparency
            // is kept from the source either way)
            val c = if (usePart) PartData.color(op) else PartData.color(s)
            styles.add(Style(c, PartData.transparency(s)))
            // The lambda supplies polygons for sources that are themselves operations.
            return Csg.partPolygons(s, attrId, ref) { scaledPolys(it) }
        }

        // With no positive sources the subtractions below start from an empty solid.
        var acc: List<Csg.Polygon> = if (positive.isEmpty()) emptyList()
            else run {
                var a = polysOf(positive[0])
                positive.drop(1).forEach { b ->
                    val p = polysOf(b)
                    // Folds left, so three parts give (a op b) op c.
                    a = if (op.className == "IntersectOperation") Csg.intersect(a, p)
                    else Csg.union(a, p)
                }
                a
            }
        // Each negated source is subtracted in child order from the combined solid.
        negative.forEach { n -> acc = Csg.subtract(acc, polysOf(n)) }

        // recenter the result on its own bounding box
        var mn = Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        // mx starts at the lowest value, so the first vertex sets both corners.
        var mx = -mn
        for (p in acc) for (v in p.vertices) { mn = mn.min(v.pos); mx = mx.max(v.pos) }
        // An empty result falls back to the reference box centered on the origin, so the size
        // stays meaningful.
        if (acc.isEmpty()) { mn = -size / 2f; mx = size / 2f }
        // For example, corners (0,0,0) and (4,2,2) give a center of (2,1,1).
        val c = (mn + mx) / 2f
        // Shifting every vertex by -c moves a plane n·x = w to n·x = w - n·c, which is why the
        // plane's w is adjusted. The shift is skipped when the center is already within 1e-5 of
        // the origin.
        val final: List<Csg.Polygon> =
            if (c.magnitude < 1e-5f) acc
            else acc.map { p ->
                Csg.Polygon(
                    p.vertices.map { Csg.Vertex(it.pos - c, it.normal) },
                    p.shared,
                    Csg.Plane(p.plane.normal, p.plane.w - p.plane.normal.dot(c))
                )
            }
        // Each axis of initialSize is at least 0.01, so scaleOf never divides by a vanishing
        // extent. The offset is the removed center, measured in the reference frame.
        return Result(
            final,
            Csg.toTriangles(final),
            styles,
            sig,
            (mx - mn).max(Vector3(0.01f, 0.01f, 0.01f)),
            c
        )
    }

    /**
     * Mesh polygons for a nested operation source, scaled by its current
     * size relative to the size its result was computed at.
     */
    private fun scaledPolys(op: Instance): List<Csg.Polygon>? {
        // With no CSG result, stored geometry is used; with neither, null.
        val r = result(op) ?: return storedPolys(op)
        val s = scaleOf(op, r)
        // A scale within 1e-4 of one on every axis reuses the polygons unchanged.
        if (abs(s.x - 1f) < 1e-4f && abs(s.y - 1f) < 1e-4f && abs(s.z - 1f) < 1e-4f) return r.polys
        // Positions are multiplied by s and normals divided by s, then normalized. For example,
        // s=(2,1,1) turns the normal (1,1,0) into (0.5,1,0) before normalizing. Triangles that
        // collapse yield no plane and are dropped.
        return r.polys.mapNotNull { p ->
            val vs = p.vertices.map { v ->
                Csg.Vertex(v.pos * s, Vector3(v.normal.x / s.x, v.normal.y / s.y, v.normal.z / s.z).unit)
            }
            // non-uniform scaling can make the normal lie in the wrong
            // direction; rebuild the plane strictly from its vertices so
            // the BSP's classification stays valid
            val plane = Csg.Plane.from(vs[0].pos, vs[1].pos, vs[2].pos) ?: return@mapNotNull null
            Csg.Polygon(vs, p.shared, plane)
        }
    }

    /**
     * Mesh polygons for a nested operation that has stored geometry, or
     * null when there is none. Per-axis scaling follows the operation's
     * current size relative to the stored size.
     */
    private fun storedPolys(op: Instance): List<Csg.Polygon>? {
        // Only operations flagged as having stored geometry are read.
        if (!UnionMeshes.isStored(op)) return null
        val d = UnionMeshes.get(op) ?: return null
        val cur = PartData.size(op)
        // For example, a stored size of (2,2,2) and a current size of (4,2,1) give (2,1,0.5); an
        // axis stored as 1e-4 or less keeps a scale of 1.
        val s = Vector3(
            if (d.size.x > 1e-4f) cur.x / d.size.x else 1f,
            if (d.size.y > 1e-4f) cur.y / d.size.y else 1f,
            if (d.size.z > 1e-4f) cur.z / d.size.z else 1f
        )
        // Each entry holds nine floats, three xyz vertices, which are recentered on the stored
        // center before scaling; degenerate triangles are dropped.
        return d.triangles.mapNotNull { f ->
            val vs = (0..2).map { i ->
                Vector3(f[i * 3], f[i * 3 + 1], f[i * 3 + 2]) - d.center
            }.map { it * s }
            val plane = Csg.Plane.from(vs[0], vs[1], vs[2]) ?: return@mapNotNull null
            // vertices carry the plane normal, so each triangle is flat
            Csg.Polygon(vs.map { Csg.Vertex(it, plane.normal) }, 0, plane)
        }
    }

    /**
     * The scale applied on top of a result: the operation's current size
     * relative to the size it had when the mesh was computed (per axis,
     * 1 where the computed size is degenerate).
     */
    fun scaleOf(op: Instance, r: Result): Vector3 {
        // For example, initialSize (4,2,2) and a current size of (8,2,1) give a scale of
        // (2,1,0.5).
        val cur = PartData.size(op)
        return Vector3(
            if (r.initialSize.x > 1e-5f) cur.x / r.initialSize.x else 1f,
            if (r.initialSize.y > 1e-5f) cur.y / r.initialSize.y else 1f,
            if (r.initialSize.z > 1e-5f) cur.z / r.initialSize.z else 1f
        )
    }

    // ------------------------------------------------------------------
    // Negate / union / intersect / separate
    // ------------------------------------------------------------------

    private fun notify(studio: Studio) {
        // Listeners run later on the main thread, after the caller has released the lock.
        studio.main.post {
            studio.listeners.forEach { it.onSelectionChanged(); it.onTreeChanged() }
        }
    }

    /** Copies every property except the name (and their types) from one part to another, then the name. */
    private fun copyPartProps(from: Instance, to: Instance) {
        // Name is skipped in the loop and written last from from.name.
        for ((k, v) in from.props) if (k != "Name") {
            to.props[k] = v
            from.propTypes[k]?.let { to.propTypes[k] = it }
        }
        to.props["Name"] = from.name
    }

    /**
     * Toggles negation on the selected parts: a plain part becomes a
     * NegateOperation, and a negated part turns back into a plain part
     * of the class it had before.
     */
    fun negate(studio: Studio): Int {
        var done = 0
        val created = ArrayList<Instance>()
        synchronized(studio.lock) {
            // NegateOperation isn't an operation by isOperation, so negated parts pass this filter
            // and get toggled back.
            val targets = studio.selection
                .filter { it.isA("BasePart") && !isOperation(it) && it.parent != null }
            if (targets.isEmpty()) return 0
            studio.undo.begin("Negate")
            for (t in targets) {
                // Targets detached earlier in the loop are skipped.
                val par = t.parent ?: continue
                // Index by identity, so the replacement can be put back in the same slot.
                val idx = par.children.indexOfFirst { it === t }
                val neg: Instance
                // Toggling off restores the class saved in __cls; without it, the class is chosen
                // from the shape code.
                if (t.className == "NegateOperation") {
                    // toggle off: back to a plain part of the remembered class
                    val cls = t.attributes["__cls"] as? String
                        ?: when (PartData.shape(t)) {
                            // Shape 3 maps to WedgePart, shape 4 to CornerWedgePart, and anything
                            // else to Part.
                            3 -> "WedgePart"; 4 -> "CornerWedgePart"; else -> "Part"
                        }
                    neg = InstanceFactory.create(cls)
                    copyPartProps(t, neg)
                    // Only Part keeps the copied shape property.
                    if (cls != "Part") neg.props.remove("shape")
                } else {
                    neg = InstanceFactory.create("NegateOperation")
                    copyPartProps(t, neg)
                    // The original class is saved so a later toggle can restore it.
                    neg.attributes["__cls"] = t.className
                    val shape = PartData.shape(t)
                    neg.props["shape"] = EnumValue(shape)
                    neg.propTypes["shape"] = 0x12
                }
                // keep anything hanging under it re-parented to the new node
                for (ch in t.children.toList()) studio.reparent(ch, neg)
                // The old part leaves the tree only after its children have moved to the
                // replacement.
                studio.reparent(t, null)
                studio.reparent(neg, par)
                // land it exactly where the part was
                par.children.remove(neg)
                // Reparenting appends the new node, so it is moved back to the old index. coerceIn
                // clamps the index if it fell outside the list, for example -1 when the part
                // wasn't found.
                par.children.add(idx.coerceIn(0, par.children.size), neg)
                created.add(neg)
                done++
            }
            // All toggles share one undo step.
            studio.undo.commit()
            // select the replacement parts
            studio.selection.clear()
            studio.selection.addAll(created)
        }
        // Notification happens after the lock is released.
        notify(studio)
        return done
    }

    /**
     * Merges the selected parts (or everything inside a selected folder
     * or model) into one union or intersection. Negated parts are
     * subtracted from the result.
     */
    fun combine(studio: Studio, intersect: Boolean): String? {
        // synchronized is inline, so the message returns below leave combine itself while the lock
        // is held.
        val created = synchronized(studio.lock) {
        // gather flattened parts: direct selections plus model/folder contents,
        // skipping parts already gathered
        val parts = ArrayList<Instance>()
        for (sel in studio.selection) {
            when {
                // Duplicates are tested by identity, so a part selected directly and also inside a
                // selected model is added once.
                sel.isA("BasePart") -> if (parts.none { p -> p === sel }) parts.add(sel)
                // Parts already inside an operation are skipped, so nested sources stay where they
                // are.
                !sel.isService && (sel.isA("Model") || sel.className == "Folder") ->
                    sel.descendants()
                        .filter { it.isA("BasePart") && it.parent?.isA("PartOperation") != true }
                        .forEach { if (parts.none { p -> p === it }) parts.add(it) }
            }
        }
        // A lone negated part passes this check but is stopped by the next one.
        if (parts.size < 2 && parts.none { it.className == "NegateOperation" })
            return "Select at least two parts to ${if (intersect) "intersect" else "union"}."
        if (parts.all { it.className == "NegateOperation" })
            return "Select at least one part that isn't negated."
        val (ref, refSize) = reference(parts) ?: return "Nothing to combine."
        // A non-negated part exists because of the check above.
        val sample = parts.first { it.className != "NegateOperation" }
        // The new operation goes where the first non-negated part lives, or in the workspace.
        val parent = sample.parent ?: studio.model.workspace
        val op = InstanceFactory.create(
            if (intersect) "IntersectOperation" else "UnionOperation"
        ).apply {
            name = if (intersect) "Intersection" else "Union"
            set("CFrame", ref, false)
            // a provisional box; replaced by the computed size below
            set("size", refSize, false)
            // appearance comes from the first non-negated part
            set("Color3uint8", PartData.color(sample), false)
            set("Material", EnumValue(PartData.material(sample)), false)
            set("Anchored", parts.any { it.get("Anchored") == true }, false)
            set("CanCollide", sample.get("CanCollide") != false, false)
            set("Transparency", PartData.transparency(sample), false)
            set("UsePartColor", false, false)
            set("SmoothingAngle", 0f, false)
            set("RenderFidelity", EnumValue(1), false)
            set("CollisionFidelity", EnumValue(0), false)
            // The operation carries no per-face surface properties.
            for (f in listOf(
                "TopSurface", "BottomSurface", "FrontSurface",
                "BackSurface", "LeftSurface", "RightSurface"
            )) props.remove(f)
        }
        studio.undo.begin(if (intersect) "Intersect" else "Union")
        // The op is attached first, so the sources moved under it next are what sources() and
        // result() see.
        studio.reparent(op, parent)
        for (p in parts) studio.reparent(p, op)
        // The CFrame is shifted by the offset so the recentered mesh lines up with where the parts
        // were, and size becomes the result's extent.
        result(op)?.let { r ->
            op.set("CFrame", ref + r.offset, false)
            op.set("size", r.initialSize, false)
        }
        studio.undo.commit()
        // leave the new op selected
        studio.selection.clear()
        studio.selection.add(op)
        op
        }
        // if the CSG couldn't be computed the op shows as a box
        if (result(created) == null) {
            OutputLog.warn("${created.name} couldn't be computed; it will show as a box.")
        }
        notify(studio)
        // Null means success; failures to compute are only logged.
        return null
    }

    /**
     * Splits the selected operations back into their source parts, placed
     * under the operation's parent. Negated parts in the selection are
     * toggled back to plain parts. Returns a message when nothing can be
     * separated, or null otherwise.
     */
    fun separate(studio: Studio): String? {
        val created = ArrayList<Instance>()
        var importedUnion = false
        synchronized(studio.lock) {
            // Negated parts are accepted here only so they can be toggled back after the loop.
            val ops = studio.selection.filter { (isOperation(it) || it.className == "NegateOperation") && it.parent != null }
            if (ops.isEmpty()) return "Select a union, intersection or negated part to separate."
            studio.undo.begin("Separate")
            for (op in ops) {
                if (op.className == "NegateOperation") continue
                val srcs = sources(op)
                // These are flagged so the returned message can explain why nothing was split.
                if (srcs.isEmpty()) {
                    // operations without source parts can't be split
                    importedUnion = true
                    continue
                }
                val r = result(op)
                val (refCf, _) = reference(srcs) ?: continue
                // size-driven scale, so after separation a part's size prop stays
                // consistent with what's rendered (the op's scale is size/initial)
                val s = if (r != null) scaleOf(op, r) else Vector3(1f, 1f, 1f)
                val opCf = PartData.cframe(op)
                val opPar = op.parent ?: continue
                // where the mesh origin sits relative to the reference box center
                val off = r?.offset ?: Vector3.ZERO
                for (src in srcs) {
                    // source pose relative to the reference box, in mesh space
                    val rel = refCf.inverse() * PartData.cframe(src)
                    // Recentered by the offset, scaled, then placed by the op's frame. For
                    // example, a relative x of 3 with an offset of 1 and a scale of 2 lands at x =
                    // 4 in the op's frame.
                    val worldPos = opCf * ((rel.position - off) * s)
                    // the op's rotation applied to the source's relative rotation
                    val worldRot = opCf.rotationOnly() * rel.rotationOnly()
                    // mesh-space edge vectors map to world by the op's scale+rotation;
                    // their lengths give the source part's world-space size
                    val rv = listOf(rel.rightVector, rel.upVector, rel.backVector)
                    // Each source axis is scaled and its length measured, so a rotated source gets
                    // a mix of the op's per-axis scales. An axis-aligned source under s=(2,1,1)
                    // has lengths (2,1,1), so a size of (1,1,1) becomes (2,1,1).
                    val mlen = rv.map { (it * s).magnitude }
                    val ss = PartData.size(src)
                    studio.reparent(src, opPar)
                    studio.setProp(src, "CFrame", worldRot.withPosition(worldPos))
                    // The size is written under whichever key the part already uses.
                    studio.setProp(src, if (src.props.containsKey("size")) "size" else "Size",
                        Vector3(ss.x * mlen[0], ss.y * mlen[1], ss.z * mlen[2]))
                    created.add(src)
                }
                // The emptied operation is removed only after all its sources have been moved out.
                studio.reparent(op, null)
            }
            studio.undo.commit()
        }
        synchronized(studio.lock) {
            // negated parts still in the tree stay selected so they get toggled back
            val neg = studio.selection.filter { it.className == "NegateOperation" && it.parent != null }
            if (neg.isNotEmpty()) {
                studio.selection.clear(); studio.selection.addAll(neg)
            }
        }
        val anyNegated = synchronized(studio.lock) {
            studio.selection.any { it.className == "NegateOperation" }
        }
        if (anyNegated) {
            // negate toggles the negated parts and selects its replacements, so the separated
            // parts are not selected in this case.
            negate(studio)
        } else {
            synchronized(studio.lock) {
                if (created.isNotEmpty()) {
                    studio.selection.clear(); studio.selection.addAll(created)
                }
            }
        }
        notify(studio)
        // The message appears only when no operation could be split and at least one had no source
        // parts.
        return if (importedUnion && created.isEmpty())
            "That union was made in Roblox Studio; the parts it was made from aren't stored in the file, so it can't be separated here." else null
    }
}
