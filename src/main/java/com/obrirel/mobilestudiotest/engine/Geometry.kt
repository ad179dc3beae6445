/*
 * Computes ray hits and push-out vectors for parts modelled from their CFrame and Size as oriented
 * boxes, balls, 12-sided cylinders or wedges. Rays go through rayPart, which tries the part's
 * collision mesh first and otherwise tests in the part's local frame before rotating the normal
 * back to world space; raycast keeps the nearest hit. Contact builds a ConvexShape with shapeOf
 * and runs sat to get the minimum translation. The AABB helpers give cheap world bounds for coarse
 * overlap checks before these exact tests.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3

/**
 * 3D math for raycasting and contact resolution. Everything works off a part's
 * OBB (CFrame × Size), with slab-ray tests for boxes and wedges, an analytic
 * sphere test for balls, and a SAT separating-axis test for convex-vs-convex
 * contact. Parts with collision geometry go through [CollisionMeshes].
 */
object Geometry {
    /**
     * Halves a full Size into half extents: Size (4,2,6) gives (2,1,3).
     */
    private const val H = 0.5f

    /** Ray (point+unit-dir) vs a single oriented part. Returns (t, outward normal). */
    fun rayPart(o: Vector3, d: Vector3, part: Instance): Pair<Float, Vector3>? {
        if (CollisionMeshes.hasGeometry(part)) {
            // A mesh result is final even when null; only a null forPart falls through to the
            // shape tests.
            CollisionMeshes.forPart(part)?.let { return CollisionMeshes.ray(it, o, d, 1e6f) }
        }
        val cf = PartData.cframe(part)
        val size = PartData.size(part)
        val shape = PartData.shape(part)
        // Moving the ray into object space lets every shape be centred at the origin and
        // axis-aligned.
        val lo = cf.pointToObject(o); val ld = cf.vectorToObject(d)
        if (shape == 0) { // ball
            // The radius is half the smallest axis, so Size (4,2,6) gives 1.
            val r = minOf(size.x, size.y, size.z) * H
            // For a unit direction this solves |lo + ld·t|² = r², with roots -b ± √(b² − c); for
            // lo=(0,0,-5), ld=(0,0,1), r=1 it gives b=-5, c=24, disc=1 and t=4.
            val b = lo.dot(ld); val c = lo.dot(lo) - r * r
            val disc = b * b - c
            if (disc < 0f) return null
            val s = kotlin.math.sqrt(disc)
            // The near root is tried first; when the origin is inside the sphere it is negative,
            // and the far (exit) root is used instead.
            var t = -b - s; if (t < 0f) t = -b + s
            if (t < 0f) return null
            val n = (lo + ld * t).unit
            return t to cf.vectorToWorld(n)
        }
        val planes = planes(shape, size)
        var tEnter = -Float.MAX_VALUE; var tExit = Float.MAX_VALUE; var nEnter = Vector3.Y
        for ((n, off) in planes) {
            // Each plane is the half-space n·x ≤ off; den < 0 means the ray crosses it going
            // inward (entering), den > 0 going outward (exiting).
            val den = n.dot(ld); val num = off - n.dot(lo)
            // A ray parallel to a plane misses if it starts outside that plane (num < 0);
            // otherwise the plane places no limit on t.
            if (kotlin.math.abs(den) < 1e-8f) { if (num < 0f) return null; continue }
            val t = num / den
            if (den < 0f) { if (t > tEnter) { tEnter = t; nEnter = n } } else if (t < tExit) tExit = t
            if (tEnter > tExit) return null
        }
        // If the whole inside interval lies behind the origin, there is no hit.
        if (tExit < 0f) return null
        // An origin already inside the solid reports t = 0 together with the last entering normal.
        val t = if (tEnter >= 0f) tEnter else 0f
        return t to cf.vectorToWorld(nEnter)
    }

    /**
     * Returns (outward normal, offset) pairs describing the solid as n·x ≤ off in object space.
     */
    private fun planes(shape: Int, s: Vector3): List<Pair<Vector3, Float>> {
        val hx = s.x * H; val hy = s.y * H; val hz = s.z * H
        val box = listOf(
            Vector3.X to hx, -Vector3.X to hx, Vector3.Y to hy,
            -Vector3.Y to hy, Vector3.Z to hz, -Vector3.Z to hz,
        )
        if (shape != 3) return box // Block / Cylinder (cylinder treated as box over-approx)
        // Wedge: replace the +Y plane with the slanted face (Roblox wedge: slope
        // rises toward +Z, vertical face at +Z).
        val n = Vector3(0f, s.z, -s.y).unit
        // The +Y and -Z box faces are dropped, so five planes bound the wedge.
        return listOf(
            Vector3.X to hx, -Vector3.X to hx, -Vector3.Y to hy,
            Vector3.Z to hz, n to 0f, // slant passes through origin
        )
    }

    /** Nearest hit among [parts] passing [filter], within [maxDist]. */
    fun raycast(parts: List<Instance>, o: Vector3, d: Vector3, maxDist: Float, filter: (Instance) -> Boolean): RayHit? {
        // Only a strictly nearer hit replaces best, so on equal distances the earlier part in the
        // list wins; the result is null when nothing passes.
        var best: RayHit? = null
        for (p in parts) {
            if (!filter(p)) continue
            val r = rayPart(o, d, p) ?: continue
            if (r.first > maxDist) continue
            if (best == null || r.first < best.t) best = RayHit(p, r.first, o + d * r.first, r.second)
        }
        return best
    }

    // ---------- shapes ----------
    fun corners(cf: CFrame, size: Vector3): List<Vector3> {
        val h = size * H
        // Bits 0, 1 and 2 of i pick the signs of x, y and z: i=5 (binary 101) gives (+hx, -hy,
        // +hz).
        return (0 until 8).map { i ->
            cf.times(Vector3(if (i and 1 != 0) h.x else -h.x, if (i and 2 != 0) h.y else -h.y, if (i and 4 != 0) h.z else -h.z))
        }
    }

    fun worldAabb(cf: CFrame, size: Vector3): Pair<Vector3, Vector3> {
        val h = size * H
        // Each world extent is the absolute rotation row dotted with the half sizes, which gives
        // the tightest AABB of the rotated box; a 90° yaw swaps the x and z extents.
        val ex = Vector3(
            kotlin.math.abs(cf.r00) * h.x + kotlin.math.abs(cf.r01) * h.y + kotlin.math.abs(cf.r02) * h.z,
            kotlin.math.abs(cf.r10) * h.x + kotlin.math.abs(cf.r11) * h.y + kotlin.math.abs(cf.r12) * h.z,
            kotlin.math.abs(cf.r20) * h.x + kotlin.math.abs(cf.r21) * h.y + kotlin.math.abs(cf.r22) * h.z,
        )
        val p = cf.position
        return p - ex to p + ex
    }

    fun partAabb(p: Instance) = worldAabb(PartData.cframe(p), PartData.size(p))

    fun boundsOf(parts: List<Instance>): Pair<Vector3, Vector3>? {
        if (parts.isEmpty()) return null
        var mn = Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        // Starting at ±MAX lets the first part's box replace both bounds; an empty list returns
        // null rather than an inverted box.
        var mx = -mn
        for (p in parts) { val (a, b) = partAabb(p); mn = mn.min(a); mx = mx.max(b) }
        return mn to mx
    }

    // ---------- contact resolution ----------

    /** Push (MTV) resolving [shape] out of [part]: through its collision mesh
     *  when it has one, otherwise via SAT against the part's shape, paired
     *  with the top of the part's AABB. */
    fun contact(shape: ConvexShape, lo: Vector3, hi: Vector3, part: Instance): Pair<Vector3, Float>? {
        if (CollisionMeshes.hasGeometry(part)) {
            CollisionMeshes.forPart(part)?.let { return CollisionMeshes.push(it, shape, lo, hi) }
        }
        val m = sat(shape, shapeOf(part)) ?: return null
        // The second value is the maximum world y of the part's AABB.
        return m to partAabb(part).second.y
    }

    fun shapeOf(part: Instance, cfOverride: CFrame? = null): ConvexShape {
        // cfOverride lets a caller test the part at a pose other than its current CFrame.
        val cf = cfOverride ?: PartData.cframe(part)
        val s = PartData.size(part)
        val h = s * H
        val ax = listOf(cf.rightVector, cf.upVector, cf.backVector)
        // Ball and cylinder are chosen from the raw "shape"/"Shape" enum value, while the wedge
        // check below uses PartData.shape.
        val shape = (part["shape"] ?: part["Shape"]).let { (it as? EnumValue)?.value }
        // Ball: an exact sphere whose face axes are ROUND_AXES rotated into the
        // part's frame.
        if (shape == 0) {
            val r = minOf(s.x, s.y, s.z) * H
            val ballAx = ROUND_AXES.map { cf.vectorToWorld(it) }
            return SphereShape(cf.position, r, ballAx)
        }
        // Cylinder: a 12-gon prism along the local X axis.
        if (shape == 2) {
            // The cylinder's axis is local X, and its radius is half the smaller of the Y and Z
            // sizes.
            val r = minOf(s.y, s.z) * H
            val n = 12
            val ring = (0 until n).map { i -> val a = 2 * Math.PI * i / n; Vector3(0f, (r * kotlin.math.cos(a)).toFloat(), (r * kotlin.math.sin(a)).toFloat()) }
            // Each of the 12 ring points is placed on both end caps, giving 24 vertices.
            val cyl = ring.flatMap { v -> listOf(cf.times(Vector3(-h.x, v.y, v.z)), cf.times(Vector3(h.x, v.y, v.z))) }
            // Opposite sides share an axis, so half the ring covers every side.
            val sideN = (0 until 6).map { i ->
                val a = 2 * Math.PI * (i + 0.5) / n; cf.vectorToWorld(Vector3(0f, kotlin.math.cos(a).toFloat(), kotlin.math.sin(a).toFloat()))
            }
            // Side normal i points at angle (i+0.5)·30°, midway between ring points i and i+1, so
            // it is perpendicular to this chord.
            val sideE = (0 until 6).map { i -> cf.vectorToWorld(ring[(i + 1) % n] - ring[i]).unit }
            // Local X serves as both the cap normal and the direction of the straight side edges.
            return ConvexShape(cyl, listOf(cf.rightVector) + sideN, listOf(cf.rightVector) + sideE)
        }
        // Wedge: 6-vertex prism with a slanted +Y_local face (matches rayPart's
        // plane model).
        if (PartData.shape(part) != 3) {
            // Any other shape value becomes a plain box, using the eight corners with the frame
            // axes as both normals and edges.
            return ConvexShape(corners(cf, s), ax, ax)
        }
        // Four bottom corners plus the two top corners at +Z; with no top vertices at -Z, the
        // slanted face rises from the bottom -Z edge to the top +Z edge.
        val v = listOf(
            Vector3(-h.x, -h.y, -h.z), Vector3(h.x, -h.y, -h.z),
            Vector3(-h.x, -h.y, h.z), Vector3(h.x, -h.y, h.z),
            Vector3(-h.x, h.y, h.z), Vector3(h.x, h.y, h.z),
        )
        val slant = cf.vectorToWorld(Vector3(0f, s.z, -s.y).unit)
        // Slope edge direction, used for the edge×edge SAT axes.
        val sweep = cf.vectorToWorld(Vector3(0f, s.y, s.z).unit)
        return ConvexShape(v.map { cf.times(it) }, ax + slant, ax + sweep)
    }

    /**
     * An axis-aligned box around center with half extents half, using the same bit-to-sign corner
     * order as corners.
     */
    fun aabbShape(center: Vector3, half: Vector3): ConvexShape {
        val v = (0 until 8).map { i -> center + Vector3(if (i and 1 != 0) half.x else -half.x, if (i and 2 != 0) half.y else -half.y, if (i and 4 != 0) half.z else -half.z) }
        val ax = listOf(Vector3.X, Vector3.Y, Vector3.Z)
        return ConvexShape(v, ax, ax)
    }

    /** SAT. Returns the minimum-translation vector to push [a] out of [b]
     *  (along b→a), or null if separated. */
    fun sat(a: ConvexShape, b: ConvexShape): Vector3? {
        val axes = ArrayList<Vector3>(a.normals.size + b.normals.size + 16)
        axes.addAll(a.normals); axes.addAll(b.normals)
        for (ea in a.edges) for (eb in b.edges) {
            // Near-parallel edge pairs are skipped because their cross product is too short to
            // normalise reliably.
            val c = ea.cross(eb); if (c.magnitude > 1e-4f) axes.add(c.unit)
        }
        var best = Float.MAX_VALUE; var bestAxis = Vector3.Y
        for (ax in axes) {
            val (a0, a1) = a.project(ax); val (b0, b1) = b.project(ax)
            // This is the overlap of [a0,a1] and [b0,b1]: a=[0,3] and b=[2,5] give min(1, 5) = 1.
            val overlap = minOf(a1 - b0, b1 - a0)
            // A single axis with no positive overlap separates the shapes, so merely touching
            // shapes return null.
            if (overlap <= 0f) return null
            if (overlap < best) { best = overlap; bestAxis = ax }
        }
        // orient the axis so it pushes a away from b
        val dir = a.center - b.center
        // The sign follows the centre offset so the vector points from b toward a; when the
        // centres coincide, the axis keeps its found sign.
        if (dir.dot(bestAxis) < 0f) bestAxis = -bestAxis
        return bestAxis * best
    }

    /**
     * Inclusive on every axis, with pad enlarging b on all sides, so touching boxes count as
     * overlapping.
     */
    fun aabbOverlap(a0: Vector3, a1: Vector3, b0: Vector3, b1: Vector3, pad: Float = 0f) =
        a0.x <= b1.x + pad && a1.x >= b0.x - pad &&
            a0.y <= b1.y + pad && a1.y >= b0.y - pad &&
            a0.z <= b1.z + pad && a1.z >= b0.z - pad

    fun maxOf3(v: Vector3) = maxOf(v.x, maxOf(v.y, v.z))

    /**
     * Three axis directions, six face diagonals and four body diagonals, normalised, give sat 13
     * fixed directions to try for a ball.
     */
    private val ROUND_AXES = listOf(
        Vector3(1f, 0f, 0f), Vector3(0f, 1f, 0f), Vector3(0f, 0f, 1f),
        Vector3(1f, 1f, 0f), Vector3(1f, -1f, 0f), Vector3(1f, 0f, 1f),
        Vector3(1f, 0f, -1f), Vector3(0f, 1f, 1f), Vector3(0f, 1f, -1f),
        Vector3(1f, 1f, 1f), Vector3(1f, 1f, -1f), Vector3(1f, -1f, 1f), Vector3(-1f, 1f, 1f),
    ).map { it.unit }
}
