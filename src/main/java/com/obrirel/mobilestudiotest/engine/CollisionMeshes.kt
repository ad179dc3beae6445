/*
 * Turns mesh-part and solid-model geometry into world-space triangle meshes for collision pushes
 * and ray hits. forPart gets a part's source triangles from the mesh loader, the solid-modeling
 * result or stored union meshes. build then places them in world space with the part's CFrame and
 * scale, and the resulting Mesh is cached per instance until its combined key changes. Each Mesh
 * carries a uniform grid and a per-triangle stamp array: a query calls nextStamp once, then mark
 * per candidate, so a triangle listed in several cells is handled once. push resolves a convex
 * shape against the approximate hull or the individual triangles, and ray finds the nearest
 * triangle hit.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.core.SolidModeling
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.render.MeshLoader
import com.obrirel.mobilestudiotest.render.UnionMeshes
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object CollisionMeshes {
    /**
     * Values of the CollisionFidelity enum; only BOX (no mesh for collisions) and HULL
     * (approximate hull) change behavior in this object.
     */
    const val DEFAULT = 0
    const val HULL = 1
    const val BOX = 2
    const val PRECISE = 3

    /**
     * pos holds nine floats per triangle (three world-space vertices) and nrm three per triangle.
     * count is the number actually filled, which can be smaller than the arrays allow. key lets
     * forPart tell whether a cached mesh still matches.
     */
    class Mesh(val key: Long, val pos: FloatArray, val nrm: FloatArray,
               val count: Int, val min: Vector3, val max: Vector3) {
        // Uniform-grid broadphase built up front: cell size is the largest
        // extent / 24 (at least 1), each triangle registered in every
        // cell its bounds overlap.
        var hull: ConvexShape? = null
        val cell: Float
        val nx: Int; val ny: Int; val nz: Int
        /**
         * Flattened grid indexed (i * ny + j) * nz + k; a slot is null when no triangle touches
         * that cell and holds triangle indices otherwise.
         */
        val cells: Array<IntArray?>
        private val stamp = IntArray(count)   // per-tri last-query stamp
        /**
         * Current query generation; a triangle whose stamp equals it has already been visited in
         * that query.
         */
        private var stampGen = 0

        init {
            val ext = max - min
            // Example: extents 48 x 10 x 5 give cell 2 and a 25 x 6 x 3 grid; a mesh under 24 on
            // every axis gets cell 1.
            cell = (max(ext.x, max(ext.y, ext.z)) / 24f).coerceAtLeast(1f)
            nx = (ext.x / cell).toInt() + 1; ny = (ext.y / cell).toInt() + 1; nz = (ext.z / cell).toInt() + 1
            // Lists are gathered sparsely in a map first so only occupied cells get an array.
            val lists = HashMap<Int, ArrayList<Int>>()
            for (t in 0 until count) {
                val o = t * 9
                val x0 = min(pos[o], min(pos[o + 3], pos[o + 6])); val x1 = max(pos[o], max(pos[o + 3], pos[o + 6]))
                val y0 = min(pos[o + 1], min(pos[o + 4], pos[o + 7])); val y1 = max(pos[o + 1], max(pos[o + 4], pos[o + 7]))
                val z0 = min(pos[o + 2], min(pos[o + 5], pos[o + 8])); val z1 = max(pos[o + 2], max(pos[o + 5], pos[o + 8]))
                // A triangle is listed in every cell its axis-aligned bounds overlap, not only the
                // cells its surface crosses, so candidates can be over-reported but not missed.
                for (i in ci(x0, 0)..ci(x1, 0)) for (j in ci(y0, 1)..ci(y1, 1)) for (k in ci(z0, 2)..ci(z1, 2))
                    lists.getOrPut(idx(i, j, k)) { ArrayList() }.add(t)
            }
            cells = arrayOfNulls(nx * ny * nz)
            for ((i, l) in lists) cells[i] = l.toIntArray()
        }

        /**
         * Maps a coordinate to a cell index on one axis (0 x, 1 y, else z), clamping to the first
         * or last cell so boxes reaching past the bounds still index the grid; with min.x 0 and
         * cell 2, x 5.3 gives 2 and x -4 gives 0.
         */
        private fun ci(v: Float, axis: Int) = ((v - when (axis) { 0 -> min.x; 1 -> min.y; else -> min.z }) / cell).toInt()
            .coerceIn(0, (when (axis) { 0 -> nx; 1 -> ny; else -> nz }) - 1)

        private fun idx(i: Int, j: Int, k: Int) = (i * ny + j) * nz + k

        /**
         * Calls f once per triangle listed in the cells overlapped by lo..hi, or not at all when
         * that box misses the mesh bounds; the triangles themselves are not tested against the
         * box.
         */
        inline fun forTris(lo: Vector3, hi: Vector3, f: (Int) -> Unit) {
            if (hi.x < min.x || lo.x > max.x || hi.y < min.y || lo.y > max.y || hi.z < min.z || lo.z > max.z) return
            val g = nextStamp()
            for (i in cellIndex(lo.x, 0)..cellIndex(hi.x, 0)) for (j in cellIndex(lo.y, 1)..cellIndex(hi.y, 1))
                for (k in cellIndex(lo.z, 2)..cellIndex(hi.z, 2)) {
                    val l = cells[(ny * i + j) * nz + k] ?: continue
                    for (t in l) if (mark(t, g)) f(t)
                }
        }

        fun cellIndex(v: Float, axis: Int) = ci(v, axis)

        /**
         * Starts a query and must be called once before mark is used for it. At Int.MAX_VALUE
         * every stamp is cleared and counting restarts at 1, so no stale stamp can equal a new
         * generation.
         */
        fun nextStamp(): Int {
            stampGen++
            if (stampGen == Int.MAX_VALUE) { stamp.fill(0); stampGen = 1 }
            return stampGen
        }

        /**
         * True the first time triangle t is seen in generation g, recording it; false on later
         * calls in that generation.
         */
        fun mark(t: Int, g: Int): Boolean {
            if (stamp[t] == g) return false
            stamp[t] = g
            return true
        }
    }

    /**
     * Weak keys let entries go once the instance is unreferenced elsewhere; all access is
     * synchronized on the map itself.
     */
    private val cache = WeakHashMap<Instance, Mesh>()

    /**
     * A missing or non-enum CollisionFidelity falls back to DEFAULT.
     */
    fun fidelity(p: Instance) = (p.get("CollisionFidelity") as? EnumValue)?.value ?: DEFAULT
    /**
     * && binds before ||, so MeshPart qualifies on its own, and PartOperation types only when not
     * NegateOperation.
     */
    fun hasGeometry(p: Instance) = p.isA("PartOperation") && p.className != "NegateOperation" || p.className == "MeshPart"

    /**
     * Null when the part has no usable geometry (no asset id, no loaded mesh, zero triangles,
     * neither a solid-model result nor a stored union), or for BOX fidelity unless forRays is set.
     */
    fun forPart(p: Instance, forRays: Boolean = false): Mesh? {
        if (!hasGeometry(p)) return null
        // Box fidelity collides as a plain box; rays still use the real geometry
        if (!forRays && fidelity(p) == BOX) return null
        val cf = PartData.cframe(p); val size = PartData.size(p)
        val src: List<FloatArray>; val center: Vector3; val scale: Vector3; val key: Long
        if (p.className == "MeshPart") {
            val id = AssetFetcher.idOf(PartData.meshContent(p)) ?: return null
            val m = MeshLoader.get(id) ?: return null
            if (m.triangles == 0) return null
            // Loaded mesh vertices are recentered on the mesh's center and stretched so its extent
            // matches the part size.
            src = listOf(m.verts); center = Vector3(m.center(0), m.center(1), m.center(2))
            scale = Vector3(scaleAxis(size.x, m.size(0)), scaleAxis(size.y, m.size(1)), scaleAxis(size.z, m.size(2)))
            key = id
        } else {
            val kern = SolidModeling.result(p)
            if (kern != null) {
                // Solid-model triangles get only the scale SolidModeling reports, with no
                // recentering.
                src = kern.tris.values.toList(); center = Vector3.ZERO
                scale = SolidModeling.scaleOf(p, kern); key = kern.sig
            } else {
                if (!UnionMeshes.isStored(p)) return null
                val u = UnionMeshes.get(p) ?: return null
                src = u.groups.map { it.second }; center = u.center
                scale = Vector3(scaleAxis(size.x, u.size.x), scaleAxis(size.y, u.size.y), scaleAxis(size.z, u.size.z))
                key = u.key.hashCode().toLong()
            }
        }
        // Mixing in CFrame, size and fidelity means moving, resizing or changing fidelity forces a
        // rebuild on the next call.
        val full = ((key * 31 + cf.hashCode()) * 31 + size.hashCode()) * 31 + fidelity(p)
        // The build runs inside the lock, so other callers wait for it rather than building
        // alongside.
        synchronized(cache) {
            val cached = cache[p]
            if (cached != null && cached.key == full) return cached
            val m = build(full, src, center, scale, cf, fidelity(p) == HULL)
            cache[p] = m
            return m
        }
    }

    /**
     * Target size over source size on one axis, or 1 when the source axis is at most 1e-5; part
     * size 4 over mesh size 2 gives 2.
     */
    private fun scaleAxis(a: Float, b: Float) = if (b > 1e-5f) a / b else 1f

    private fun build(key: Long, src: List<FloatArray>, center: Vector3, scale: Vector3,
                      cf: CFrame, hull: Boolean): Mesh {
        // Source arrays hold 8 floats per vertex, 24 per triangle, with position first and a
        // normal next. Arrays are sized for every triangle, though degenerate ones are dropped
        // below.
        var n = 0; for (f in src) n += f.size / 24
        val pos = FloatArray(n * 9); val nrm = FloatArray(n * 3)
        var mn = Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        var mx = -mn
        var t = 0
        for (f in src) {
            var o = 0
            while (o + 24 <= f.size) {
                val w = Array(3) { i -> val a = o + i * 8
                    cf * Vector3((f[a] - center.x) * scale.x, (f[a + 1] - center.y) * scale.y, (f[a + 2] - center.z) * scale.z) }
                var nm = (w[1] - w[0]).cross(w[2] - w[0])
                // The cross product's sign depends on winding, so it is flipped to agree with the
                // sum of the three stored vertex normals rotated into world space.
                val hintWorld = cf.vectorToWorld(Vector3(f[o + 3] + f[o + 11] + f[o + 19],
                    f[o + 4] + f[o + 12] + f[o + 20], f[o + 5] + f[o + 13] + f[o + 21]))
                if (nm.dot(hintWorld) < 0) nm = -nm
                val len = nm.magnitude
                // Zero-area triangles have no usable normal and are skipped without advancing t.
                if (len < 1e-9f) { o += 24; continue }
                nm = nm / len
                for (v in 0..2) {
                    pos[t * 9 + v * 3] = w[v].x; pos[t * 9 + v * 3 + 1] = w[v].y; pos[t * 9 + v * 3 + 2] = w[v].z
                    mn = mn.min(w[v]); mx = mx.max(w[v])
                }
                nrm[t * 3] = nm.x; nrm[t * 3 + 1] = nm.y; nrm[t * 3 + 2] = nm.z
                t++; o += 24
            }
        }
        // With no triangles the bounds collapse to the part's position instead of keeping the
        // inverted sentinel values.
        if (t == 0) { mn = cf.position; mx = cf.position }
        val m = Mesh(key, pos, nrm, t, mn, mx)
        if (hull && t > 0) m.hull = hullOf(pos, t, cf)
        return m
    }

    // Approximate convex hull via support mapping over a fixed set of
    // sampling directions.
    private val DIRS = listOf(
        Vector3(1f,0f,0f), Vector3(0f,1f,0f), Vector3(0f,0f,1f),
        Vector3(1f,1f,0f), Vector3(1f,-1f,0f), Vector3(1f,0f,1f), Vector3(1f,0f,-1f),
        Vector3(0f,1f,1f), Vector3(0f,1f,-1f), Vector3(1f,1f,1f), Vector3(1f,1f,-1f),
        Vector3(1f,-1f,1f), Vector3(-1f,1f,1f)).map { it.unit }

    /**
     * For each of the 13 local directions, rotated to world, keeps the lowest and highest
     * projecting vertex, giving at most 26 points; all count * 3 vertices are scanned per
     * direction. The same rotated directions fill both axis lists of the ConvexShape.
     */
    private fun hullOf(pos: FloatArray, count: Int, cf: CFrame): ConvexShape {
        val dirs = DIRS.map { cf.vectorToWorld(it) } // local-axis samples in world space
        val verts = LinkedHashSet<Vector3>()
        for (d in dirs) {
            var bestLo = Float.MAX_VALUE; var lo = Vector3.ZERO
            var bestHi = -Float.MAX_VALUE; var hi = Vector3.ZERO
            for (i in 0 until count * 3) {
                val v = Vector3(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]); val dd = v.dot(d)
                if (dd < bestLo) { bestLo = dd; lo = v }
                if (dd > bestHi) { bestHi = dd; hi = v }
            }
            verts.add(lo); verts.add(hi)
        }
        return ConvexShape(verts.toList(), dirs, dirs)
    }

    // Smallest push out of the mesh for a convex shape overlapping its
    // triangles, paired with the highest top of the contacting triangles
    fun push(m: Mesh, shape: ConvexShape, lo: Vector3, hi: Vector3): Pair<Vector3, Float>? {
        val h = m.hull
        // With a hull the mesh acts as one convex shape, and the reported top is the mesh's
        // maximum y rather than a triangle's.
        if (h != null) return Geometry.sat(shape, h)?.let { it to m.max.y }
        // Per triangle the penetration is the deepest shape vertex along the
        // face normal; the shallowest such push over all triangles wins.
        val c = shape.center
        var bestPush: Vector3? = null; var bestLen = Float.MAX_VALUE; var bestTop = -Float.MAX_VALUE
        val p = m.pos; val nr = m.nrm
        if (hi.x < m.min.x || lo.x > m.max.x || hi.y < m.min.y || lo.y > m.max.y ||
            hi.z < m.min.z || lo.z > m.max.z) {
            return null
        }
        // Same grid walk as forTris; the stamp stops a triangle listed in several cells from
        // counting twice.
        val g = m.nextStamp()
        for (i in m.cellIndex(lo.x, 0)..m.cellIndex(hi.x, 0))
        for (j in m.cellIndex(lo.y, 1)..m.cellIndex(hi.y, 1))
        for (k in m.cellIndex(lo.z, 2)..m.cellIndex(hi.z, 2)) {
            val l = m.cells[(i * m.ny + j) * m.nz + k] ?: continue
            for (t in l) {
                if (!m.mark(t, g)) continue
                val o = t * 9
                // Cheap reject: the triangle's own bounds must overlap the query box.
                if (max(p[o], max(p[o + 3], p[o + 6])) < lo.x || min(p[o], min(p[o + 3], p[o + 6])) > hi.x ||
                    max(p[o + 1], max(p[o + 4], p[o + 7])) < lo.y || min(p[o + 1], min(p[o + 4], p[o + 7])) > hi.y ||
                    max(p[o + 2], max(p[o + 5], p[o + 8])) < lo.z || min(p[o + 2], min(p[o + 5], p[o + 8])) > hi.z) continue
                val n = Vector3(nr[t * 3], nr[t * 3 + 1], nr[t * 3 + 2])
                // skip faces the shape's center lies behind
                if (n.x * (c.x - p[o]) + n.y * (c.y - p[o + 1]) + n.z * (c.z - p[o + 2]) < 0) continue
                val v0 = Vector3(p[o], p[o + 1], p[o + 2])
                if (!overlaps(shape, v0, Vector3(p[o + 3], p[o + 4], p[o + 5]),
                        Vector3(p[o + 6], p[o + 7], p[o + 8]), n)) continue
                // minProj is the lowest shape vertex's signed height above the triangle plane
                // along n. Example: n (0,1,0), triangle at y 0 and lowest vertex at y -0.3 give
                // penetration 0.3 and push (0,0.3,0).
                var minProj = Float.MAX_VALUE
                for (v in shape.verts) { val d = n.dot(v - v0); if (d < minProj) minProj = d }
                val penetration = -minProj      // conservative: deepest corner
                if (penetration <= 0.00001f) continue // just-resting: no push
                // bestTop is the highest top over every penetrating triangle, not only the one
                // giving the chosen push.
                val topY = max(p[o + 1], max(p[o + 4], p[o + 7]))
                if (penetration < bestLen) { bestLen = penetration; bestPush = n * penetration }
                if (topY > bestTop) bestTop = topY
            }
        }
        val pushVec = bestPush ?: return null
        return pushVec to bestTop
    }

    // SAT overlap of the shape against one triangle (touching counts as
    // overlap): triangle normal, shape normals and edge cross products.
    private fun separates(s: ConvexShape, a: Vector3, b: Vector3, c: Vector3, axis: Vector3): Boolean {
        // A near-zero axis, as from parallel edges, cannot separate and is treated as
        // non-separating.
        if (axis.magnitude < 1e-6f) return false
        val (bLo, bHi) = s.project(axis)
        val ta = a.dot(axis); val tb = b.dot(axis); val tc = c.dot(axis)
        // Strict comparisons mean intervals that only touch do not separate.
        return bHi < min(ta, min(tb, tc)) || bLo > max(ta, max(tb, tc))
    }

    /**
     * False as soon as any axis separates; the edge cross products, 3 per shape edge, are tried
     * last.
     */
    private fun overlaps(s: ConvexShape, a: Vector3, b: Vector3, c: Vector3, n: Vector3): Boolean {
        if (separates(s, a, b, c, n)) return false
        for (ax in s.normals) if (separates(s, a, b, c, ax)) return false
        val edges = arrayOf(b - a, c - b, a - c)
        for (e in s.edges) for (te in edges) if (separates(s, a, b, c, e.cross(te))) return false
        return true
    }

    // Closest ray hit against mesh triangles, grid-accelerated.
    fun ray(m: Mesh, o: Vector3, d: Vector3, maxDist: Float): Pair<Float, Vector3>? {
        // The cap bounds only the segment used for culling; hits are still compared against the
        // uncapped maxDist.
        val clampedMax = maxDist.coerceAtMost(100_000f)
        // Bounds of the segment clipped to the mesh box
        val end = o + d * clampedMax
        // Segment box intersected with the mesh box; an empty result means no triangle can be hit.
        val lo = o.min(end).max(m.min); val hi = o.max(end).min(m.max)
        if (lo.x > hi.x || lo.y > hi.y || lo.z > hi.z) return null
        var best = Float.MAX_VALUE; var bestN: Vector3? = null
        val p = m.pos
        val visit = { t: Int ->
            val base = t * 9
            // Moller-Trumbore
            val e1x = p[base + 3] - p[base]; val e1y = p[base + 4] - p[base + 1]; val e1z = p[base + 5] - p[base + 2]
            val e2x = p[base + 6] - p[base]; val e2y = p[base + 7] - p[base + 1]; val e2z = p[base + 8] - p[base + 2]
            val hx = d.y * e2z - d.z * e2y; val hy = d.z * e2x - d.x * e2z; val hz = d.x * e2y - d.y * e2x
            val det = e1x * hx + e1y * hy + e1z * hz
            if (abs(det) > 1e-9f) {
                // Reached only when the ray is not parallel to the plane; u and v are barycentric
                // coordinates that must fall inside the triangle.
                val inv = 1f / det; val sx = o.x - p[base]; val sy = o.y - p[base + 1]; val sz = o.z - p[base + 2]
                val u = (sx * hx + sy * hy + sz * hz) * inv
                if (u in 0f..1f) {
                    val qx = sy * e1z - sz * e1y; val qy = sz * e1x - sx * e1z; val qz = sx * e1y - sy * e1x
                    val v = (d.x * qx + d.y * qy + d.z * qz) * inv
                    if (v >= 0 && u + v <= 1) {
                        // dist is the parameter along d, a true distance only when d has unit
                        // length; hits behind the origin or past maxDist are ignored.
                        val dist = (e2x * qx + e2y * qy + e2z * qz) * inv
                        if (dist >= 0f && dist < best && dist <= maxDist) { best = dist; bestN = Vector3(m.nrm[t * 3], m.nrm[t * 3 + 1], m.nrm[t * 3 + 2]) }
                    }
                }
            }
        }
        val span = hi - lo
        // A segment spanning more than 12 cells would touch many cells, so every triangle is
        // tested directly; cell 2 gives a threshold of 24.
        if (span.magnitude > m.cell * 12f) {          // long segment: test every triangle
            for (t in 0 until m.count) visit(t)
        } else m.forTris(lo, hi, visit)
        val nm = bestN ?: return null
        // The returned normal is flipped to point against d.
        return best to (if (nm.dot(d) > 0) -nm else nm)
    }
}
