/*
 * Builds the vertex buffers for a set of primitive shapes. Most solids are assembled through
 * MeshBuilder and finished with its upload. The textured and debug shapes pack interleaved floats
 * by hand and pass them to upload here, which copies them into a GL array buffer and wraps the
 * handle in a Mesh. Every solid is centred at the origin within ±0.5. Curved shapes come from
 * helpers that step an angle in equal increments. Each call issues GLES20 commands, so it needs a
 * current GL context on the calling thread.
 */
package com.obrirel.mobilestudiotest.render

import android.opengl.GLES20
import com.obrirel.mobilestudiotest.model.Vector3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

object Meshes {

    private const val H = .5f

    /**
     * The size is arr.size * 4 because each float takes four bytes. The vertex count uses integer
     * division, so 30 floats at stride 5 give 6 vertices, and any trailing partial vertex is
     * dropped. cpu is handed to Mesh as given.
     */
    fun upload(arr: FloatArray, stride: Int, mode: Int, cpu: FloatArray? = null): Mesh {
        val buf = ByteBuffer.allocateDirect(arr.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(arr).apply { position(0) }
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, arr.size * 4, buf, GLES20.GL_STATIC_DRAW)
        // Unbinding keeps later array-buffer calls from landing in this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return Mesh(ids[0], arr.size / stride, mode, stride, cpu)
    }

    private fun v(x: Float, y: Float, z: Float) = Vector3(x, y, z)

    // ---- Unit-cube shapes (half extents 0.5) ----------------------------

    // All shapes live in half-extent 0.5, centred at the origin, so
    // transform.scale resizes them by their half extents.

    /** Unit cube. */
    fun cube(): Mesh {
        val b = MeshBuilder()
        // Bits 0, 1 and 2 of the index select the sign of x, y and z. For example, 5 (binary 101)
        // gives (+.5, -.5, +.5).
        val c = Array(8) {
            v(if (it and 1 != 0) .5f else -.5f, if (it and 2 != 0) .5f else -.5f,
              if (it and 4 != 0) .5f else -.5f)
        }
        fun q(a: Vector3, bb: Vector3, cc: Vector3, d: Vector3) { b.quad(a, bb, cc, d) }
        // Each face lists its four corners in cyclic order around the face. For -Z, corners 0, 1,
        // 3 and 2 walk (x, y) through (-,-), (+,-), (+,+) and (-,+).
        q(c[0], c[1], c[3], c[2]); q(c[4], c[5], c[7], c[6])   // -Z, +Z
        q(c[0], c[1], c[5], c[4]); q(c[2], c[3], c[7], c[6])   // -Y, +Y
        q(c[0], c[2], c[6], c[4]); q(c[1], c[3], c[7], c[5])   // -X, +X
        return b.upload()
    }

    /** Wedge / ramp — the slope rises from the bottom at -Z to the top at +Z. */
    fun wedge(): Mesh {
        // The point passed to the builder lies inside the wedge, below the slope, which at z = .2
        // has height .2.
        val b = MeshBuilder(v(0f, -.2f, .2f))
        val bl = v(-.5f, -.5f, -.5f); val br = v(.5f, -.5f, -.5f)
        val blb = v(-.5f, -.5f, .5f); val brb = v(.5f, -.5f, .5f)
        val tl = v(-.5f, .5f, .5f);   val tr = v(.5f, .5f, .5f)
        b.quad(bl, br, brb, blb)   // bottom
        b.quad(blb, brb, tr, tl)   // back vertical
        b.quad(bl, br, tr, tl)     // slope
        b.tri(bl, blb, tl)         // left triangle
        b.tri(br, brb, tr)         // right triangle
        return b.upload()
    }

    /** Corner wedge — square base with its apex above the +X/-Z corner. */
    fun cornerWedge(): Mesh {
        // The point passed to the builder lies inside the pyramid, where y must stay below both x
        // and -z.
        val b = MeshBuilder(v(.2f, -.25f, -.2f))
        val a = v(.5f, .5f, -.5f); val p0 = v(-.5f, -.5f, -.5f)
        val p1 = v(.5f, -.5f, -.5f); val p2 = v(.5f, -.5f, .5f); val p3 = v(-.5f, -.5f, .5f)
        b.quad(p0, p1, p2, p3)             // bottom
        b.tri(p1, p2, a); b.tri(p0, p1, a) // vertical faces
        b.tri(p0, p3, a); b.tri(p3, p2, a) // sloped faces
        return b.upload()
    }

    /** UV sphere centred at the origin, radius 0.5. */
    fun sphere(rings: Int = 14, segs: Int = 24): Mesh {
        val b = MeshBuilder()
        for (r in 0 until rings) {
            for (s in 0 until segs) {
                val a = spherePoint(rings, segs, r, s)
                val bl = spherePoint(rings, segs, r + 1, s)
                val c = spherePoint(rings, segs, r + 1, s + 1)
                val d = spherePoint(rings, segs, r, s + 1)
                // In row 0 the points a and d both sit at the +Y pole, so this triangle would have
                // zero area. Likewise c and bl meet at the -Y pole in the last row. With the
                // defaults of 14 and 24 this leaves 624 triangles.
                if (r != 0) b.smoothTri(a, a.unit, bl, bl.unit, d, d.unit)
                if (r != rings - 1) b.smoothTri(bl, bl.unit, c, c.unit, d, d.unit)
            }
        }
        return b.upload()
    }

    /**
     * th runs from 0 at +Y (y = .5) to π at -Y, and ph goes around Y. s = segs lands on the same
     * point as s = 0, which closes the seam.
     */
    private fun spherePoint(rings: Int, segs: Int, r: Int, s: Int): Vector3 {
        val th = Math.PI * r / rings
        val ph = 2 * Math.PI * s / segs
        return v((sin(th) * cos(ph)).toFloat() * 0.5f, cos(th).toFloat() * 0.5f, (sin(th) * sin(ph)).toFloat() * 0.5f)
    }

    /** Cylinder along +X, radius 0.5, length 1. */
    fun cylinder(segs: Int = 24): Mesh {
        val b = MeshBuilder()
        for (i in 0 until segs) {
            val (y0, z0) = cylinderRing(segs, i)
            val (y1, z1) = cylinderRing(segs, i + 1)
            val n0 = v(0f, y0, z0).unit
            val n1 = v(0f, y1, z1).unit
            val a = v(-.5f, y0, z0); val c = v(.5f, y0, z0)
            val d = v(.5f, y1, z1); val e = v(-.5f, y1, z1)
            // Each side quad is split into two triangles. Every edge carries the normal of its own
            // angle, which gives smooth shading.
            b.smoothTri(a, n0, c, n0, d, n1)
            b.smoothTri(a, n0, d, n1, e, n1)
            // The two caps list their rim points in opposite order, so their windings are reversed
            // relative to each other.
            b.tri(v(.5f, 0f, 0f), v(.5f, y0, z0), v(.5f, y1, z1))   // end caps
            b.tri(v(-.5f, 0f, 0f), v(-.5f, y1, z1), v(-.5f, y0, z0))
        }
        return b.upload()
    }

    /**
     * Returns (y, z) on a circle of radius .5. i = segs repeats i = 0.
     */
    private fun cylinderRing(segs: Int, i: Int): Pair<Float, Float> {
        val a = 2 * Math.PI * i / segs
        return (cos(a) * .5).toFloat() to (sin(a) * .5).toFloat()
    }

    /**
     * r and y place a profile point. nr and ny are its radial and vertical normal components
     * before rotation.
     */
    private class Prof(val r: Float, val y: Float, val nr: Float, val ny: Float)

    /** Sweep a 2D profile around the Y axis into a smooth-shaded mesh. */
    private fun revolve(segments: List<Pair<Prof, Prof>>, segs: Int): Mesh {
        val b = MeshBuilder()
        fun pt(p: Prof, a: Double) = v((cos(a) * p.r).toFloat(), p.y, (sin(a) * p.r).toFloat())
        fun nrm(p: Prof, a: Double) = v((cos(a) * p.nr).toFloat(), p.ny, (sin(a) * p.nr).toFloat()).unit
        for ((p, q) in segments) {
            for (i in 0 until segs) {
                val a0 = 2 * Math.PI * i / segs
                val a1 = 2 * Math.PI * (i + 1) / segs
                val pa = pt(p, a0); val pb = pt(p, a1)
                val qa = pt(q, a0); val qb = pt(q, a1)
                val npa = nrm(p, a0); val npb = nrm(p, a1)
                val nqa = nrm(q, a0); val nqb = nrm(q, a1)
                // Skip triangles that collapse onto the axis
                if (p.r > 1e-4f) b.smoothTri(pa, npa, pb, npb, qb, nqb)
                if (q.r > 1e-4f) b.smoothTri(pa, npa, qb, nqb, qa, nqa)
            }
        }
        return b.upload()
    }

    /** Rounded cylinder — a rectangle profile with rounded corners swept around Y. */
    fun head(segs: Int = 28): Mesh {
        // bev is the corner radius. The lower arc runs from (r .3, y -.5) to (r .5, y -.3). The
        // upper arc runs from (r .5, y .3) to (r .3, y .5). zipWithNext joins the two arcs with
        // the straight side. The push parameters come in the order (y, r, ny, nr), which differs
        // from the Prof constructor.
        val bev = .2f
        val pts = ArrayList<Prof>()
        fun push(y: Float, r: Float, ny: Float, nr: Float) = pts.add(Prof(r, y, nr, ny))
        // bottom centre, lower corner arc, upper corner arc, top centre
        push(-.5f, 0f, -1f, 0f)
        val steps = 6
        // The range is inclusive, so each arc contributes 7 points.
        for (i in 0..steps) {
            val a = -Math.PI / 2 + (Math.PI / 2) * i / steps
            push(-.5f + bev + (sin(a) * bev).toFloat(), .5f - bev + (cos(a) * bev).toFloat(), sin(a).toFloat(), cos(a).toFloat())
        }
        for (i in 0..steps) {
            val a = (Math.PI / 2) * i / steps
            push(.5f - bev + (sin(a) * bev).toFloat(), .5f - bev + (cos(a) * bev).toFloat(), sin(a).toFloat(), cos(a).toFloat())
        }
        push(.5f, 0f, 1f, 0f)
        // 16 profile points give 15 consecutive pairs.
        return revolve(pts.zipWithNext(), segs)
    }

    /** Cylinder along Y, radius 0.5, height 1, with caps. */
    fun cylinderY(segs: Int = 24): Mesh {
        // The rim points appear twice, once with cap normals and once with the side normal (1, 0),
        // so the rim edge is shaded hard rather than smooth.
        val ring = +.5f
        return revolve(
            listOf(
                // bottom cap + side + top cap
                Prof(0f, -.5f, 0f, -1f) to Prof(ring, -.5f, 0f, -1f),
                Prof(ring, -.5f, 1f, 0f) to Prof(ring, .5f, 1f, 0f),
                Prof(ring, .5f, 0f, 1f) to Prof(0f, .5f, 0f, 1f)
            ),
            segs
        )
    }

    // ---- Textured parts (position + UV) ---------------------------------

    /** Curved face strip — a 150° arc of radius 0.506 around the -Z side,
     *  with position and UV per vertex. */
    fun headFace(): Mesh {
        // Each cell emits 6 vertices of 5 floats: x, y, z, u and v. That makes 16 × 8 × 6 = 768
        // vertices.
        val cols = 16; val rows = 8
        val arc = Math.toRadians(150.0); val r = .506f; val yTop = .36f; val yBot = -.36f
        val data = ArrayList<Float>()
        fun vert(i: Int, j: Int) {
            val u = i.toFloat() / cols; val vv = j.toFloat() / rows
            // At u = 0 the angle is -90° - 75°, and at u = 1 it is -90° + 75°. The middle of the
            // strip therefore sits at z = -r.
            val a = -Math.PI / 2 - arc / 2 + u * arc
            val x = (cos(a) * r).toFloat(); val y = yTop + (yBot - yTop) * vv; val z = (sin(a) * r).toFloat()
            // U is mirrored as 1 - u, and V is mapped into the range .12 to .88.
            data.add(x); data.add(y); data.add(z); data.add(1f - u); data.add(0.12f + 0.76f * vv)
        }
        for (i in 0 until cols) for (j in 0 until rows) {
            vert(i, j); vert(i, j + 1); vert(i + 1, j + 1)
            vert(i, j); vert(i + 1, j + 1); vert(i + 1, j)
        }
        return upload(data.toFloatArray(), 5, GLES20.GL_TRIANGLES)
    }

    // ---- Fullscreen / debug primitives ----------------------------------

    fun quad(): Mesh = upload(floatArrayOf(
        -.5f, -.5f, 0f, 0f, 1f,  .5f, -.5f, 0f, 1f, 1f,  .5f, .5f, 0f, 1f, 0f,
        -.5f, -.5f, 0f, 0f, 1f,  .5f, .5f, 0f, 1f, 0f,  -.5f, .5f, 0f, 0f, 0f), 5, GLES20.GL_TRIANGLES)

    /**
     * Two triangles cover clip space from -1 to 1 with two floats per vertex, so 12 floats make 6
     * vertices.
     */
    fun screenQuad(): Mesh = upload(floatArrayOf(
        -1f, -1f, 1f, -1f, 1f, 1f, -1f, -1f, 1f, 1f, -1f, 1f), 2, GLES20.GL_TRIANGLES)

    fun boxLines(): Mesh {
        val c = Array(8) { floatArrayOf(if (it and 1 != 0) .5f else -.5f,
            if (it and 2 != 0) .5f else -.5f, if (it and 4 != 0) .5f else -.5f) }
        // The indices come in endpoint pairs. The first 8 differ in bit 0, giving the X edges, the
        // next 8 in bit 1 (Y) and the last 8 in bit 2 (Z). Together they make 12 edges.
        val idx = intArrayOf(0,1,2,3,4,5,6,7, 0,2,1,3,4,6,5,7, 0,4,1,5,2,6,3,7)
        val arr = FloatArray(idx.size * 3)
        var k = 0
        // Corner k is written at offset k * 3, so 24 corners fill all 72 floats.
        for (i in idx) { c[i].copyInto(arr, k * 3); k++ }
        return upload(arr, 3, GLES20.GL_LINES)
    }
}
