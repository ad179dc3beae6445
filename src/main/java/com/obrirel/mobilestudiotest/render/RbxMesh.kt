/*
 * Turns a mesh file's bytes into a flat triangle list for rendering. parse reads the text header
 * and picks a reader by its version digits. Each reader fills per-vertex position, normal and UV
 * arrays plus a face index list. build then expands a chosen face range into 8 floats per corner
 * and records the bounding box. Binary readers share one little-endian ByteBuffer whose position
 * moves through header, vertices, faces and LOD table in that order, so their read steps can't be
 * reordered. When a chunked file has no normals, smoothNormals derives them from positions and
 * faces.
 */
package com.obrirel.mobilestudiotest.render

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parses Roblox .mesh blobs (versions 1.xx–5.xx, plus chunked 6/7 whose core
 * mesh may be Draco-compressed via [Draco]) into a [MeshData]. Versions 2 and 3
 * take their vertex and face strides from the header; 4 and later use fixed
 * 40-byte vertices.
 * Output is triangle‑soup laid out per [MeshData] (pos+nrm+uv).
 */
object RbxMesh {

    /**
     * Raised for input the parser rejects: an unrecognized header or version, counts exceeding the
     * data, missing geometry, or a failed Draco decode.
     */
    class UnsupportedMesh(msg: String) : Exception(msg)

    /** Interleaved vertex carrier used during parse, then triangulated. */
    private class Verts(val pos: FloatArray, val nrm: FloatArray, val uv: FloatArray)

    @Throws(UnsupportedMesh::class)
    fun parse(bytes: ByteArray): MeshData {
        /**
         * At most 13 bytes cover "version X.YY" plus one byte. ISO-8859-1 maps each byte to one
         * char, so string indices equal byte offsets.
         */
        val head = String(bytes, 0, minOf(bytes.size, 13), Charsets.ISO_8859_1)
        if (!head.startsWith("version ") || head.length < 12) throw UnsupportedMesh("not a mesh file")
        val ver = head.substring(8, 12)
        /**
         * Binary bodies start right after the first newline, and nl + 1 is passed to each reader
         * as its start offset.
         */
        val nl = bytes.indexOf('\n'.code.toByte())
        if (nl < 0) throw UnsupportedMesh("bad header")
        val body = nl + 1
        return when {
            // v1 is text that parseV1 splits into lines itself, so it gets the whole file. Only
            // exactly "1.00" is halved.
            ver.startsWith("1.") -> parseV1(String(bytes, Charsets.ISO_8859_1), ver == "1.00")
            ver == "2.00" -> parseV2(bytes, body)
            ver.startsWith("3.") -> parseV3(bytes, body)
            ver.startsWith("4.") || ver.startsWith("5.") -> parseV4(bytes, body)
            ver.startsWith("6.") || ver.startsWith("7.") -> parseChunked(bytes, body)
            else -> throw UnsupportedMesh("mesh version $ver")
        }
    }

    /** Build triangle-soup rendering buffers from per-vertex pos/nrm/uv and a
     *  faces range [f0,f1) (indices into the face list). Tracks bounds.
     *  Out-of-range vertex indices are skipped (keeping the triangle aligned),
     *  so malformed index data can't crash the parse. */
    private fun build(
        pos: FloatArray, nrm: FloatArray, uv: FloatArray, faces: IntArray, f0: Int, f1: Int,
    ): MeshData {
        val nVert = pos.size / 3
        val triCount = f1 - f0
        // Each face adds three corners of 8 floats each (position xyz, normal xyz, uv). For
        // example, face range [2,5) gives 3 triangles and 72 floats.
        val out = FloatArray(triCount * 3 * 8)
        // Bounds start inverted, so the first valid position replaces both extremes.
        val mn = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        val mx = floatArrayOf(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        var o = 0
        for (f in f0 until f1) {
            for (k in 0 until 3) {
                val vi = faces[f * 3 + k]
                // A bad index leaves that corner's 8 floats at zero but still advances o, so later
                // corners keep their offsets.
                if (vi !in 0 until nVert) { o += 8; continue } // skip the corner, keep tri alignment
                for (c in 0 until 3) {
                    val v = pos[vi * 3 + c]
                    out[o + c] = v
                    if (v < mn[c]) mn[c] = v
                    if (v > mx[c]) mx[c] = v
                }
                out[o + 3] = nrm[vi * 3]; out[o + 4] = nrm[vi * 3 + 1]; out[o + 5] = nrm[vi * 3 + 2]
                out[o + 6] = uv[vi * 2]; out[o + 7] = uv[vi * 2 + 1]
                o += 8
            }
        }
        // If no corner was valid, mn is still above mx, and both collapse to the origin.
        if (mn[0] > mx[0]) { mn.fill(0f); mx.fill(0f) } // no valid triangles
        return MeshData(out, mn, mx)
    }

    // ---------- v1.00 / v1.01 : text ----------
    /** v1.00 geometry is scaled by half; other v1 versions are used at full scale. */
    private fun parseV1(text: String, scaleHalf: Boolean): MeshData {
        val lines = text.split('\n')
        val n = lines.getOrNull(1)?.trim()?.toIntOrNull() ?: throw UnsupportedMesh("bad v1 mesh")
        // Vector groups are "[x,y,z]" tokens; group them into triples of position, normal, uv.
        val g = Regex("\\[([^\\]]*)]").findAll(lines.drop(2).joinToString(" "))
            .map { m -> m.groupValues[1].split(',').map { it.trim().toFloatOrNull() ?: 0f } }
            .toList()
        // The vertex count is 3n, capped by the whole triples of groups found, and Long math keeps
        // 3n from overflowing. For example, n=2 with 16 groups gives min(6,5)=5 vertices.
        val nGroups = minOf(n.coerceAtLeast(0).toLong() * 3, (g.size / 3).toLong()).toInt()
        val pos = FloatArray(nGroups * 3)
        val nrm = FloatArray(nGroups * 3)
        val uv = FloatArray(nGroups * 2)
        val s = if (scaleHalf) 0.5f else 1f
        for (i in 0 until nGroups) {
            val p = g[i * 3]; val nn = g[i * 3 + 1]; val t = g[i * 3 + 2]
            for (c in 0 until 3) {
                // Missing or unparseable components become 0f.
                pos[i * 3 + c] = (p.getOrElse(c) { 0f }) * s
                nrm[i * 3 + c] = nn.getOrElse(c) { 0f }
            }
            uv[i * 2] = t.getOrElse(0) { 0f }
            uv[i * 2 + 1] = 1f - t.getOrElse(1) { 0f } // flip V
        }
        // Vertices are already in triangle order, so the face list is the identity 0,1,2,... and
        // build reads only entries below tris*3.
        val faces = IntArray(nGroups) { it }
        // Leftover vertices that don't fill a triangle are dropped; 5 vertices make 1 triangle.
        val tris = nGroups / 3
        return build(pos, nrm, uv, faces, 0, tris)
    }

    // ---------- binary parse helper ----------
    private fun buf(b: ByteArray, at: Int): ByteBuffer =
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).apply { position(at) }

    /** Element count read from the file, checked against the bytes left in [bb]. */
    private fun checkCount(bb: ByteBuffer, n: Int, bytesEach: Int): Int {
        // The Long multiply keeps huge counts from wrapping, and the check runs before any array
        // sized by n is allocated.
        if (n < 0 || n.toLong() * bytesEach > bb.remaining()) throw UnsupportedMesh("bad element count")
        return n
    }

    /**
     * Smooth normals: n[i] = Σ cross(b−a, c−a) over triangles using vertex i
     * (area-weighted), then normalized.
     * Zero-length normals default to +Y.
     */
    fun smoothNormals(pos: FloatArray, faces: IntArray): FloatArray {
        // Each unnormalized cross product has twice the triangle's area as its length, so larger
        // faces weigh more in the sum.
        val n = FloatArray(pos.size)
        val nv = pos.size / 3
        var f = 0
        // A trailing partial triple of indices is ignored.
        while (f + 2 < faces.size) {
            val a = faces[f]; val b = faces[f + 1]; val c = faces[f + 2]; f += 3
            // A triangle with any out-of-range index adds nothing to any vertex.
            if (a !in 0 until nv || b !in 0 until nv || c !in 0 until nv) continue
            val ux = pos[b * 3] - pos[a * 3]; val uy = pos[b * 3 + 1] - pos[a * 3 + 1]; val uz = pos[b * 3 + 2] - pos[a * 3 + 2]
            val vx = pos[c * 3] - pos[a * 3]; val vy = pos[c * 3 + 1] - pos[a * 3 + 1]; val vz = pos[c * 3 + 2] - pos[a * 3 + 2]
            val cx = uy * vz - uz * vy; val cy = uz * vx - ux * vz; val cz = ux * vy - uy * vx
            for (v in intArrayOf(a, b, c)) { n[v * 3] += cx; n[v * 3 + 1] += cy; n[v * 3 + 2] += cz }
        }
        for (v in 0 until nv) {
            val len = Math.sqrt(
                (n[v * 3] * n[v * 3] + n[v * 3 + 1] * n[v * 3 + 1] + n[v * 3 + 2] * n[v * 3 + 2]).toDouble()
            ).toFloat()
            // Vertices touched by no valid triangle, or only by degenerate ones, keep a zero sum
            // and become (0,1,0).
            if (len > 1e-12f) { n[v * 3] /= len; n[v * 3 + 1] /= len; n[v * 3 + 2] /= len }
            else n[v * 3 + 1] = 1f
        }
        return n
    }

    private fun readVerts(bb: ByteBuffer, n: Int, stride: Int): Verts {
        // The count is checked at no less than 32 bytes each, since all 8 floats are read even
        // when the header stride is smaller.
        checkCount(bb, n, maxOf(stride, 32))
        val pos = FloatArray(n * 3); val nrm = FloatArray(n * 3); val uv = FloatArray(n * 2)
        for (i in 0 until n) {
            val start = bb.position()
            pos[i * 3] = bb.float; pos[i * 3 + 1] = bb.float; pos[i * 3 + 2] = bb.float
            nrm[i * 3] = bb.float; nrm[i * 3 + 1] = bb.float; nrm[i * 3 + 2] = bb.float
            uv[i * 2] = bb.float; uv[i * 2 + 1] = bb.float
            // Seeking from the vertex start lets any stride of 32 or more work, and extra bytes
            // per vertex are ignored.
            bb.position(start + stride) // skip the rest of the vertex
        }
        return Verts(pos, nrm, uv)
    }

    private fun readFaces(bb: ByteBuffer, n: Int, stride: Int = 12): IntArray {
        // Three ints are always read per face, so at least 12 bytes per face are required.
        checkCount(bb, n, maxOf(stride, 12))
        val f = IntArray(n * 3)
        for (i in 0 until n) {
            val s = bb.position()
            f[i * 3] = bb.int; f[i * 3 + 1] = bb.int; f[i * 3 + 2] = bb.int
            bb.position(s + stride) // skip the rest of the face
        }
        return f
    }

    // ---------- v2.00 ----------
    private fun parseV2(b: ByteArray, at: Int): MeshData {
        val bb = buf(b, at)
        // After the newline come a u16 header size, a u8 vertex stride, a u8 face stride, then i32
        // vertex and face counts.
        val hs = bb.short.toInt() and 0xFFFF
        val vs = bb.get().toInt() and 0xFF
        val fs = bb.get().toInt() and 0xFF
        val nv = bb.int; val nf = bb.int
        // The reader seeks by the declared header size, not by bytes read, so extra header fields
        // are skipped.
        bb.position(at + hs)
        val v = readVerts(bb, nv, vs)
        val fa = readFaces(bb, nf, fs)
        // All faces are drawn because v2 has no LOD table.
        return build(v.pos, v.nrm, v.uv, fa, 0, nf)
    }

    // ---------- v3.xx ----------
    private fun parseV3(b: ByteArray, at: Int): MeshData {
        val bb = buf(b, at)
        val hs = bb.short.toInt() and 0xFFFF
        val vs = bb.get().toInt() and 0xFF
        val fs = bb.get().toInt() and 0xFF
        // This u16 is read and discarded; the LOD count follows.
        bb.short
        val nl = bb.short.toInt() and 0xFFFF
        val nv = bb.int; val nf = bb.int
        bb.position(at + hs)
        val v = readVerts(bb, nv, vs)
        val fa = readFaces(bb, nf, fs)
        // The LOD table follows the faces, and its entries are face offsets.
        val lods = IntArray(nl) { bb.int }
        // Draw only the first LOD: faces [lods[0], lods[1]).
        val end = if (nl >= 2) lods[1].coerceIn(minOf(1, nf), nf) else nf
        val f0 = if (nl >= 2) lods[0].coerceIn(0, end) else 0
        return build(v.pos, v.nrm, v.uv, fa, f0, end)
    }

    // ---------- v4.xx / v5.xx ----------
    private fun parseV4(b: ByteArray, at: Int): MeshData {
        val bb = buf(b, at)
        val hs = bb.short.toInt() and 0xFFFF
        // Layout: a u16 header size, an unused u16, i32 vertex and face counts, then u16 LOD and
        // bone counts.
        bb.short
        val nv = bb.int; val nf = bb.int
        val nl = bb.short.toInt() and 0xFFFF
        val nBones = bb.short.toInt() and 0xFFFF
        bb.position(at + hs)
        // The stride is fixed at 40 bytes, and readVerts uses the first 32.
        val v = readVerts(bb, nv, 40)
        if (nBones > 0) bb.position(bb.position() + nv * 8) // skip 8 bytes of bone data per vertex
        val fa = readFaces(bb, nf) // faces are 12 bytes in v4/5
        val lods = IntArray(nl) { bb.int }
        // This applies the same first-LOD clamping as parseV3.
        val end = if (nl >= 2) lods[1].coerceIn(minOf(1, nf), nf) else nf
        val f0 = if (nl >= 2) lods[0].coerceIn(0, end) else 0
        return build(v.pos, v.nrm, v.uv, fa, f0, end)
    }

    // ---------- v6/v7 : chunks; COREMESH body v1 (raw) or v2 (Draco) ----------
    private fun parseChunked(b: ByteArray, at: Int): MeshData {
        val bb = buf(b, at)
        var core: Verts? = null
        var faces: IntArray? = null
        var lods: IntArray? = null
        // Each chunk header is 16 bytes: an 8-byte NUL-padded name, an i32 chunk version and an
        // i32 payload size.
        while (bb.remaining() >= 16) {
            val nameBytes = ByteArray(8); bb.get(nameBytes)
            val name = String(nameBytes, Charsets.ISO_8859_1).trimEnd('\u0000')
            val cver = bb.int
            val size = bb.int
            val start = bb.position()
            // A negative size or one running past the data stops the walk, but chunks already read
            // still count.
            if (size < 0 || start + size > b.size) break // truncated/corrupt chunk
            // Unknown chunk names are skipped by the seek after this when.
            when (name) {
                "COREMESH" -> when (cver) {
                    // A raw core holds a vertex count, 40-byte vertices, a face count and 12-byte
                    // faces.
                    1 -> {
                        val nv = bb.int
                        core = readVerts(bb, nv, 40)
                        val nf = bb.int
                        faces = readFaces(bb, nf)
                    }
                    2 -> {
                        val len = bb.int
                        // The Draco length is capped at the chunk size minus its own 4-byte length
                        // field.
                        val m = try { Draco.decode(b, bb.position(), minOf(len, size - 4)) }
                        catch (e: Draco.DracoException) { throw UnsupportedMesh("Draco: ${e.message}") }
                        val n = m.numPoints
                        // Attribute 0 serves as positions only if it has 3 components; attribute 1
                        // likewise serves as normals.
                        val posA = m.attribute(0)?.takeIf { it.components == 3 }?.values
                            ?: throw UnsupportedMesh("Draco mesh without positions")
                        val nrmA = m.attribute(1)?.takeIf { it.components == 3 }?.values
                        val uvAtt = m.attribute(3)
                        // UVs are zero when missing or single-component. With more components,
                        // only the first two per point are kept; for 3 components, output index 5
                        // reads values[7].
                        val uv = if (uvAtt == null || uvAtt.components < 2) FloatArray(n * 2) else {
                            if (uvAtt.components == 2) uvAtt.values!!
                            else FloatArray(n * 2) { uvAtt.values!![(it / 2) * uvAtt.components + it % 2] }
                        }
                        // Without normals, smoothNormals builds them from the decoded positions
                        // and faces.
                        core = Verts(posA, nrmA ?: smoothNormals(posA, m.faces), uv)
                        faces = m.faces
                    }
                    else -> throw UnsupportedMesh("mesh chunk version $cver")
                }
                "LODS" -> {
                    // A u16 and a byte are skipped before the i32 entry count.
                    bb.short; bb.get()
                    val n = checkCount(bb, bb.int, 4)
                    lods = IntArray(n) { bb.int }
                }
            }
            // Seeking from the recorded start keeps the walk aligned however much a handler
            // consumed.
            bb.position(start + size)
        }
        // A later COREMESH chunk replaces an earlier one, and a file with none is rejected.
        val v = core ?: throw UnsupportedMesh("mesh without geometry")
        // Without faces, build receives an empty range and returns no triangles with zeroed
        // bounds.
        val fa = faces ?: IntArray(0)
        val nf = fa.size / 3
        // A sub-range is chosen only when LODS has at least two entries; otherwise all nf faces
        // are drawn.
        val end = if (lods != null && lods!!.size >= 2) lods!![1].coerceIn(minOf(1, nf), nf) else nf
        val f0 = if (lods != null && lods!!.size >= 2) lods!![0].coerceIn(0, end) else 0
        return build(v.pos, v.nrm, v.uv, fa, f0, end)
    }
}
