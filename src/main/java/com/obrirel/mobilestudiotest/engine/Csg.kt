/*
 * Builds closed polygon meshes for individual parts and combines them with BSP-tree boolean
 * operations, then turns the result into flat triangle arrays per material id. partPolygons turns
 * one part into outward-facing convex polygons, and each Node builds a BSP tree from such a list.
 * union, subtract and intersect build two trees, clip them against each other and merge the
 * survivors. toTriangles then groups the result by the `shared` id and triangulates it for
 * drawing. Polygons and planes are replaced rather than changed, so only the Node trees inside a
 * single boolean call are mutated.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Self-contained CSG on BSP trees. Boolean result polygons keep the `shared`
 * material id of the part they came from.
 */
object Csg {
    /**
     * Tolerance for plane-side tests: a vertex within 1e-4 of a plane counts as lying on it, which
     * keeps tiny float errors from splitting faces into slivers.
     */
    private const val EPS = 1e-4f

    // ---------------------------------------------------------------- geometry

    class Vertex(val pos: Vector3, val normal: Vector3) {
        /**
         * Same position with the normal negated, used when a polygon's winding is reversed.
         */
        fun flipped() = Vertex(pos, normal.unaryMinus())
        fun lerp(o: Vertex, t: Float) = Vertex(pos.lerp(o.pos, t), normal.lerp(o.normal, t))
    }

    /**
     * Plane as unit normal and offset w, so a point p lies on it when normal·p equals w.
     */
    class Plane(val normal: Vector3, val w: Float) {
        fun flipped() = Plane(normal.unaryMinus(), -w)

        // Sorts p into the coplanar, front or back lists, splitting it when it spans the plane.
        fun split(
            p: Polygon,
            coplanarFront: MutableList<Polygon>,
            coplanarBack: MutableList<Polygon>,
            front: MutableList<Polygon>,
            back: MutableList<Polygon>
        ) {
            // The four codes are bit flags, so OR-ing the vertex codes classifies the whole
            // polygon: a polygon with FRONT (1) and BACK (2) vertices ORs to 3, which is SPANNING.
            val COPLANAR = 0
            val FRONT = 1
            val BACK = 2
            val SPANNING = 3

            var polyType = 0
            val types = IntArray(p.vertices.size)
            for (i in p.vertices.indices) {
                val d = normal.dot(p.vertices[i].pos) - w
                val t = when {
                    d < -EPS -> BACK
                    d > EPS -> FRONT
                    else -> COPLANAR
                }
                polyType = polyType or t
                types[i] = t
            }

            when (polyType) {
                COPLANAR -> {
                    // Coplanar polygons go to the front or back list by whether their own facing
                    // agrees with this plane's normal.
                    if (normal.dot(p.plane.normal) > 0) coplanarFront.add(p) else coplanarBack.add(p)
                }
                FRONT -> front.add(p)
                BACK -> back.add(p)
                SPANNING -> {
                    val f = ArrayList<Vertex>()
                    val b = ArrayList<Vertex>()
                    for (i in p.vertices.indices) {
                        val j = (i + 1) % p.vertices.size
                        val ti = types[i]
                        val tj = types[j]
                        val vi = p.vertices[i]
                        val vj = p.vertices[j]
                        // Walks each edge i→j: vertices not behind go to the front piece and
                        // vertices not in front go to the back piece, so an on-plane vertex goes
                        // to both.
                        if (ti != BACK) f.add(vi)
                        if (ti != FRONT) b.add(vi)
                        // Only an edge with one FRONT and one BACK end crosses the plane; the
                        // crossing point is added to both pieces so they share the cut edge.
                        if (ti or tj == SPANNING) {
                            val denom = normal.dot(vj.pos.minus(vi.pos))
                            // Fraction along the edge where it meets the plane; with normal
                            // (0,1,0), w 0, vi.y -1 and vj.y 3, denom is 4 and t is 0.25, landing
                            // at y 0.
                            val t = (w - normal.dot(vi.pos)) / denom
                            val v = vi.lerp(vj, t)
                            f.add(v)
                            b.add(v)
                        }
                    }
                    // A piece with fewer than three vertices has no area and is dropped; both
                    // pieces keep the source plane and material id.
                    if (f.size >= 3) front.add(Polygon(f, p.shared, p.plane))
                    if (b.size >= 3) back.add(Polygon(b, p.shared, p.plane))
                }
            }
        }

        companion object {
            /**
             * Takes the normal from the cross product of the two edges from a, so the winding
             * a→b→c sets which side is front; returns null for collinear or near-duplicate points
             * whose normal length is under 1e-9.
             */
            fun from(a: Vector3, b: Vector3, c: Vector3): Plane? {
                val n = (b - a).cross(c - a)
                if (n.magnitude < 1e-9f) return null
                val u = n.unit
                return Plane(u, u.dot(a))
            }
        }
    }

    class Polygon(val vertices: List<Vertex>, val shared: Int, val plane: Plane) {
        /**
         * Reversing the vertex order and flipping every normal and the plane keeps winding and
         * facing consistent.
         */
        fun flipped() = Polygon(vertices.reversed().map { it.flipped() }, shared, plane.flipped())
    }

    // -------------------------------------------------------------------- BSP

    class Node(polys: List<Polygon>? = null) {
        var plane: Plane? = null
        var front: Node? = null
        var back: Node? = null
        var polygons = ArrayList<Polygon>()

        init {
            if (polys != null) build(polys)
        }

        /**
         * Copies the tree shape and polygon lists while sharing the immutable Plane and Polygon
         * objects.
         */
        fun cloneTree(): Node {
            val n = Node()
            n.plane = plane
            n.front = front?.cloneTree()
            n.back = back?.cloneTree()
            n.polygons = ArrayList(polygons)
            return n
        }

        /**
         * Swaps solid and empty space: every polygon and plane is flipped and front and back
         * children trade places.
         */
        fun invert() {
            for (i in polygons.indices) polygons[i] = polygons[i].flipped()
            plane = plane?.flipped()
            front?.invert()
            back?.invert()
            val t = front; front = back; back = t
        }

        /**
         * Returns the parts of polys that lie outside the solid this tree bounds; a leaf with no
         * plane keeps everything.
         */
        fun clipPolygons(polys: List<Polygon>): List<Polygon> {
            val pl = plane ?: return ArrayList(polys)
            var f = ArrayList<Polygon>()
            var b = ArrayList<Polygon>()
            // Coplanar pieces go with the side their facing points to, so a face lying on a
            // surface of this tree is kept or removed along with that side.
            for (p in polys) pl.split(p, f, b, f, b)
            f = (front?.clipPolygons(f) ?: f).let { ArrayList(it) }
            // With no back child the back half-space is solid, so pieces that end up there are
            // discarded.
            b = back?.let { ArrayList(it.clipPolygons(b)) } ?: ArrayList()
            f.addAll(b)
            return f
        }

        /**
         * Removes every polygon in this tree that lies inside the solid of bsp; the tree's planes
         * stay as they are.
         */
        fun clipTo(bsp: Node) {
            polygons = ArrayList(bsp.clipPolygons(polygons))
            front?.clipTo(bsp)
            back?.clipTo(bsp)
        }

        fun allPolygons(): List<Polygon> {
            val out = ArrayList(polygons)
            front?.let { out.addAll(it.allPolygons()) }
            back?.let { out.addAll(it.allPolygons()) }
            return out
        }

        /**
         * Adding polygons to an existing tree sends them through its current planes; only a node
         * without a plane takes its plane from the first polygon.
         */
        fun build(polys: List<Polygon>) {
            if (polys.isEmpty()) return
            var node = this
            var work = polys
            // Walk down the front spine iteratively instead of recursing.
            while (work.isNotEmpty()) {
                if (node.plane == null) node.plane = work[0].plane
                val f = ArrayList<Polygon>()
                val b = ArrayList<Polygon>()
                // Polygons coplanar with the node's plane stay at this node whichever way they
                // face.
                for (p in work) node.plane!!.split(p, node.polygons, node.polygons, f, b)
                if (b.isNotEmpty()) {
                    if (node.back == null) node.back = Node()
                    // The back subtree is built by recursion, while the front side is handled by
                    // the next pass of the loop.
                    node.back!!.build(b)
                }
                if (f.isEmpty()) return
                if (node.front == null) node.front = Node()
                node = node.front!!
                work = f
            }
        }
    }

    // ---------------------------------------------------------------- booleans

    fun union(a: List<Polygon>, b: List<Polygon>): List<Polygon> {
        // Union: each tree drops what lies inside the other; then b is clipped while inverted to
        // remove faces it shares with a, so coplanar surfaces appear once before b's survivors are
        // added to a.
        val na = Node(a)
        val nb = Node(b)
        na.clipTo(nb)
        nb.clipTo(na)
        nb.invert(); nb.clipTo(na); nb.invert()
        na.build(nb.allPolygons())
        return na.allPolygons()
    }

    /**
     * Subtract computes not(not a ∪ b): a is inverted, the union steps run, and the final
     * inversion restores the facing.
     */
    fun subtract(a: List<Polygon>, b: List<Polygon>): List<Polygon> {
        val na = Node(a)
        val nb = Node(b)
        na.invert()
        na.clipTo(nb)
        nb.clipTo(na)
        nb.invert(); nb.clipTo(na); nb.invert()
        na.build(nb.allPolygons())
        na.invert()
        return na.allPolygons()
    }

    /**
     * Intersect keeps what lies inside both solids, working on inverted trees and inverting the
     * merged tree back at the end.
     */
    fun intersect(a: List<Polygon>, b: List<Polygon>): List<Polygon> {
        val na = Node(a)
        val nb = Node(b)
        na.invert()
        nb.clipTo(na)
        nb.invert()
        na.clipTo(nb)
        nb.clipTo(na)
        na.build(nb.allPolygons())
        na.invert()
        return na.allPolygons()
    }

    // ---------------------------------------------------------------- shapes

    /** Convex polygon; vertex normals come from [smooth] or else the plane normal. */
    private fun poly(pts: List<Vector3>, shared: Int, smooth: List<Vector3>? = null): Polygon? {
        // The plane comes from the first three points, so the points must be convex and planar and
        // wound so the plane faces outward; returns null when those points are degenerate.
        val pl = Plane.from(pts[0], pts[1], pts[2]) ?: return null
        val verts = pts.mapIndexed { i, p -> Vertex(p, smooth?.get(i) ?: pl.normal) }
        return Polygon(verts, shared, pl)
    }

    /** Polygons for a single part, in world space or relative to [toLocal]. */
    fun partPolygons(
        p: Instance,
        shared: Int,
        toLocal: CFrame? = null,        // result space transform
        cache: (Instance) -> List<Polygon>? = { null }   // expand nested PartOperations
    ): List<Polygon> {
        // With toLocal, the part frame is expressed relative to toLocal (its inverse applied
        // first), so results come out in that frame's space.
        val cf0 = PartData.cframe(p)
        val cf = if (toLocal != null) (toLocal.inverse() * cf0) else cf0

        // Nested PartOperation (other than a NegateOperation): transform its cached polys.
        if (p.isA("PartOperation") && p.className != "NegateOperation") {
            // A nested operation with no cached polygons contributes nothing; cached polygons are
            // moved by this part's frame and given this call's material id.
            val inner = cache(p) ?: return emptyList()
            return inner.map { transform(it, cf, shared) }
        }

        val s = PartData.size(p)
        val h = s * 0.5f
        val out = ArrayList<Polygon>()

        fun add(vararg pts: Vector3) {
            poly(pts.map { cf * it }, shared)?.let { out.add(it) }
        }

        when (PartData.shape(p)) {
            0 -> { // ball
                // The sphere uses the smallest size axis, so a non-cubic ball size still gives a
                // round ball.
                val r = min(s.x, min(s.y, s.z)) * 0.5f
                val rings = 10
                val segs = 16
                fun pt(i: Int, j: Int): Vector3 {
                    val th = PI * i / rings
                    val ph = 2 * PI * j / segs
                    return Vector3(
                        (sin(th) * cos(ph)).toFloat() * r,
                        cos(th).toFloat() * r,
                        (sin(th) * sin(ph)).toFloat() * r
                    )
                }
                // 10 rings by 16 segments gives 160 faces; on the first and last rings the corners
                // of one edge meet at a pole, so a triangle replaces the degenerate quad.
                for (i in 0 until rings) for (j in 0 until segs) {
                    val quad = listOf(pt(i, j), pt(i, j + 1), pt(i + 1, j + 1), pt(i + 1, j))
                    // pole rows use triangles
                    val pts = when (i) {
                        0 -> listOf(pt(i,j), pt(i+1,j+1), pt(i+1,j))
                        rings - 1 -> listOf(pt(i,j), pt(i,j+1), pt(i+1,j+1))
                        else -> quad
                    }
                    // build with proper outward orientation
                    val world = pts.map { cf * it }
                    // Smooth vertex normals are the unit local position, which points outward from
                    // the centre, rotated into world space.
                    val nrm = pts.map { cf.vectorToWorld(it.unit) }
                    val pl = Plane.from(world[0], world[1], world[2]) ?: continue
                    // When the plane from the point order faces inward, the points and their
                    // normals are reversed together so each vertex keeps its own normal.
                    if (pl.normal.dot(nrm[0]) < 0) {
                        val rev = world.reversed()
                        val revN = nrm.reversed()
                        val pl2 = Plane.from(rev[0], rev[1], rev[2]) ?: continue
                        out.add(Polygon(rev.mapIndexed { k, v -> Vertex(v, revN[k]) }, shared, pl2))
                    } else {
                        out.add(Polygon(world.mapIndexed { k, v -> Vertex(v, nrm[k]) }, shared, pl))
                    }
                }
            }

            2 -> { // cylinder
                // Cylinder axis = +X. Wall approximated with smooth rings.
                val r = min(s.y, s.z) * 0.5f
                val segs = 20
                val ringL = (0 until segs).map { j ->
                    val t = 2 * PI * j / segs
                    Vector3(0f, (r * cos(t)).toFloat(), (r * sin(t)).toFloat())
                }
                for (j in 0 until segs) {
                    val a = ringL[j]; val b = ringL[(j + 1) % segs]
                    val quad = listOf(
                        Vector3(-h.x, a.y, a.z), Vector3(h.x, a.y, a.z),
                        Vector3(h.x, b.y, b.z), Vector3(-h.x, b.y, b.z)
                    )
                    // Each wall quad gets radial normals from its two ring angles, so shading
                    // stays smooth across the 20 segments.
                    val nrm = listOf(
                        Vector3(0f, a.y, a.z).unit, Vector3(0f, a.y, a.z).unit,
                        Vector3(0f, b.y, b.z).unit, Vector3(0f, b.y, b.z).unit
                    )
                    val world = quad.map { cf * it }
                    val wn = nrm.map { cf.vectorToWorld(it) }
                    val pl = Plane.from(world[0], world[1], world[2]) ?: continue
                    if (pl.normal.dot(wn[0]) < 0) {
                        val rev = world.reversed(); val rn = wn.reversed()
                        val pl2 = Plane.from(rev[0], rev[1], rev[2]) ?: continue
                        out.add(Polygon(rev.mapIndexed { k, v -> Vertex(v, rn[k]) }, shared, pl2))
                    } else {
                        out.add(Polygon(world.mapIndexed { k, v -> Vertex(v, wn[k]) }, shared, pl))
                    }
                }
                // caps
                val ringR = ringL.map { Vector3(h.x, it.y, it.z) }      // +X cap
                // The -X ring is reversed so its winding differs from the +X cap; orient flips
                // either cap whose plane still points the wrong way.
                val ringLft = ringL.map { Vector3(-h.x, it.y, it.z) }.reversed()
                poly(ringR.map { cf * it }, shared)?.let {
                    out.add(orient(it, cf.vectorToWorld(Vector3.X))) }
                poly(ringLft.map { cf * it }, shared)?.let {
                    out.add(orient(it, cf.vectorToWorld(-Vector3.X))) }
            }

            3 -> { // wedge
                // Triangular prism along X: full height at +Z, sloping down to -Z.
                val bl = Vector3(-h.x, -h.y, -h.z)   // -X bottom back
                val br = Vector3(h.x, -h.y, -h.z)    // +X bottom back
                val blb = Vector3(-h.x, -h.y, h.z)   // -X bottom front
                val brb = Vector3(h.x, -h.y, h.z)    // +X bottom front
                val tl = Vector3(-h.x, h.y, h.z)     // -X top front
                val tr = Vector3(h.x, h.y, h.z)      // +X top front
                addOriented(out, listOf(bl, br, brb, blb), cf, shared, Vector3(0f, -1f, 0f))  // bottom
                addOriented(out, listOf(blb, brb, tr, tl), cf, shared, Vector3.Z)             // front
                // The slope runs from the top front edge down to the bottom back edge; (0, s.z,
                // -s.y) is perpendicular to that direction (0, s.y, s.z) and points up and toward
                // -Z.
                addOriented(out, listOf(bl, br, tr, tl), cf, shared, Vector3(0f, s.z, -s.y).unit) // slope
                addOriented(out, listOf(bl, blb, tl), cf, shared, -Vector3.X)                 // -X
                addOriented(out, listOf(br, brb, tr), cf, shared, Vector3.X)                  // +X tri
            }

            4 -> { // corner wedge
                // Tall corner at (+X, +Y, -Z).
                val a = Vector3(h.x, h.y, -h.z)     // tall apex corner
                val p0 = Vector3(-h.x, -h.y, -h.z)
                val p1 = Vector3(h.x, -h.y, -h.z)
                val p2 = Vector3(h.x, -h.y, h.z)
                val p3 = Vector3(-h.x, -h.y, h.z)
                // A fixed point, weighted toward the tall corner and the base, used as a reference
                // so each face's outward direction is taken from the centre of that face away from
                // this point.
                val center = Vector3(h.x * 0.4f, -h.y * 0.5f, -h.z * 0.4f)
                val faces = listOf(
                    listOf(p0, p1, p2, p3),        // bottom
                    listOf(p1, p2, a),             // +X right tri (Y-Z)
                    listOf(p0, p1, a),             // -Z back tri
                    listOf(p0, p3, a),             // sloped tri toward -X
                    listOf(p3, p2, a)              // sloped tri toward +Z
                )
                for (f in faces) {
                    val c = f.fold(Vector3.ZERO) { acc, v -> acc + v } / f.size.toFloat()
                    val outward = (c - center).unit
                    addOriented(out, f, cf, shared, outward, approximate = true)
                }
            }

            else -> { // box
                // Bits 0, 1 and 2 of the index choose +X, +Y and +Z, so c[5] (binary 101) is (+x,
                // -y, +z); shape values other than 0, 2, 3 and 4, including 1, land here.
                val c = Array(8) { i ->
                    Vector3(
                        if (i and 1 != 0) h.x else -h.x,
                        if (i and 2 != 0) h.y else -h.y,
                        if (i and 4 != 0) h.z else -h.z
                    )
                }
                addOriented(out, listOf(c[0], c[2], c[3], c[1]), cf, shared, -Vector3.Z)
                addOriented(out, listOf(c[4], c[5], c[7], c[6]), cf, shared, Vector3.Z)
                addOriented(out, listOf(c[0], c[1], c[5], c[4]), cf, shared, -Vector3.Y)
                addOriented(out, listOf(c[2], c[6], c[7], c[3]), cf, shared, Vector3.Y)
                addOriented(out, listOf(c[0], c[4], c[6], c[2]), cf, shared, -Vector3.X)
                addOriented(out, listOf(c[1], c[3], c[7], c[5]), cf, shared, Vector3.X)
            }
        }
        return out
    }

    /**
     * Flips p when its plane normal points against the wanted outward direction.
     */
    private fun orient(p: Polygon, outward: Vector3): Polygon =
        if (p.plane.normal.dot(outward) < 0) p.flipped() else p

    private fun addOriented(
        out: MutableList<Polygon>,
        local: List<Vector3>,
        cf: CFrame,
        shared: Int,
        outwardLocal: Vector3,
        approximate: Boolean = false
    ) {
        // Points are moved to world space first, and the wanted direction is rotated by the same
        // frame, so the facing test is done in one space.
        val world = local.map { cf * it }
        val p = poly(world, shared) ?: return
        val want = cf.vectorToWorld(outwardLocal)
        out.add(
            if (approximate && p.plane.normal.dot(want) < 0) p.flipped()
            else if (!approximate && p.plane.normal.dot(want) < 0) p.flipped() else p
        )
    }

    private fun transform(p: Polygon, cf: CFrame, shared: Int): Polygon {
        // Normals are rotated, not moved, and set back to unit length.
        val verts = p.vertices.map { v ->
            Vertex(cf * v.pos, cf.vectorToWorld(v.normal).unit)
        }
        // The plane is recomputed from the moved vertices, and the old plane is kept if those
        // three points are degenerate.
        val pl = Plane.from(verts[0].pos, verts[1].pos, verts[2].pos) ?: p.plane
        return Polygon(verts, shared, pl)
    }

    /** Fan-triangulate polygons grouped by shared id -> non-indexed array
     *  [x,y,z, nx,ny,nz, U,V]. */
    fun toTriangles(polys: List<Polygon>): Map<Int, FloatArray> {
        // Each material id gets its own float list, so each group can be drawn with its own
        // material.
        val groups = HashMap<Int, ArrayList<Float>>()
        for (p in polys) {
            val l = groups.getOrPut(p.shared) { ArrayList() }
            // Use the face normal when the vertex normals all match it (flat face),
            // otherwise keep the smooth vertex normals.
            val v = p.vertices; val fn = p.plane.normal
            var dot = 0.0
            for (x in v) dot += x.normal.dot(fn)
            // Flat when the average of the vertex normals' dots with the face normal is within
            // 1e-3 of 1; cut faces on boxes qualify, while sphere and cylinder walls keep smooth
            // normals.
            val flat = kotlin.math.abs(dot / v.size - 1.0) < 1e-3
            // Fan from vertex 0: an n-vertex polygon gives n-2 triangles, so a quad gives 2
            // triangles, 6 vertices and 48 floats.
            for (i in 1 until v.size - 1) {
                for (q in listOf(v[0], v[i], v[i + 1])) {
                    val nn = if (flat) fn else q.normal
                    l.add(q.pos.x); l.add(q.pos.y); l.add(q.pos.z)
                    l.add(nn.x); l.add(nn.y); l.add(nn.z)
                    // planar UV: project on dominant axis of the face normal
                    val a = fn.abs()
                    val uu: Float; val vv: Float
                    // The largest normal component picks the projection plane, with ties going to
                    // Y and then X: a floor uses (x, z), an X-facing wall (z, y) and a Z-facing
                    // wall (x, y).
                    if (a.y >= a.x && a.y >= a.z) { uu = q.pos.x; vv = q.pos.z }
                    else if (a.x >= a.z) { uu = q.pos.z; vv = q.pos.y }
                    else { uu = q.pos.x; vv = q.pos.y }
                    l.add(uu); l.add(vv)
                }
            }
        }
        // Each list becomes a primitive array of 8 floats per vertex.
        return groups.mapValues { it.value.toFloatArray() }
    }
}
