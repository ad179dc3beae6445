package com.obrirel.mobilestudiotest.format

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes union (CSG) mesh payloads that start with the "CSGMDL" magic,
 * stored either plain or scrambled with a repeating XOR key.
 *
 *  - v2/v3/v4: the whole buffer is unscrambled, then read as a flat array of
 *    fixed-stride vertex records followed by the indices; v4 may append a
 *    LOD table.
 *  - v5/v6: the buffer is read as separate per-channel blocks with
 *    delta-coded indices.
 */
object CsgMesh {

    /** Repeating XOR key for scrambled payloads (placeholder value). */
    private val KEY = intArrayOf(0x00)

    private val MAGIC = "CSGMDL".toByteArray(Charsets.ISO_8859_1)

    private fun xorByte(b: ByteArray, i: Int): Byte = (b[i].toInt() xor KEY[i % KEY.size]).toByte()

    private fun startsWithMagic(b: ByteArray, scrambled: Boolean): Boolean {
        if (b.size < 10) return false
        for (i in MAGIC.indices) {
            val c = if (scrambled) xorByte(b, i) else b[i]
            if (c != MAGIC[i]) return false
        }
        return true
    }

    fun isCsgMesh(b: ByteArray): Boolean = startsWithMagic(b, true) || startsWithMagic(b, false)

    class CsgException(msg: String) : Exception(msg)

    /** positions/normals are x,y,z interleaved; colors are 0xAARRGGBB order. */
    class Decoded(
        val pos: FloatArray,
        val nrm: FloatArray,
        val colors: IntArray,
        val indices: IntArray,
    ) {
        val vertexCount get() = pos.size / 3
    }

    @Throws(CsgException::class)
    fun decode(raw: ByteArray): Decoded {
        val scrambled = when {
            startsWithMagic(raw, false) -> false
            startsWithMagic(raw, true) -> true
            else -> throw CsgException("not a union mesh")
        }
        val header = ByteArray(10) { i -> if (scrambled) xorByte(raw, i) else raw[i] }
        val version = ByteBuffer.wrap(header, 6, 4).order(ByteOrder.LITTLE_ENDIAN).int
        return when (version) {
            2, 3, 4 -> {
                val b = if (scrambled) ByteArray(raw.size) { xorByte(raw, it) } else raw
                decodeList(b, version)
            }
            5, 6 -> try {
                decodePacked(raw)
            } catch (e: BufferUnderflowException) {
                throw CsgException("union mesh data too short")
            } catch (e: IllegalArgumentException) {
                throw CsgException("bad union mesh block size")
            }
            else -> throw CsgException("union mesh version $version isn't supported")
        }
    }

    private fun wrapLittleEndian(b: ByteArray, offset: Int): ByteBuffer =
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).also { it.position(offset) }

    @Throws(CsgException::class)
    private fun checkIndices(idx: IntArray, nv: Int) {
        for (i in idx) if (i < 0 || i >= nv) throw CsgException("index out of range")
    }

    /**
     * With a LOD table of at least two entries, keeps only the index range
     * between the first two entries (trimmed to whole triangles).
     */
    private fun firstLod(all: IntArray, lods: IntArray?): IntArray {
        if (lods == null || lods.size < 2) return all
        val a = lods[0].coerceIn(0, all.size)
        val e = lods[1].coerceIn(a, all.size)
        if (e - a < 3) return all
        return all.copyOfRange(a, e - (e - a) % 3)
    }

    /**
     * Flat layout, offsets from byte 0:
     *   42: u32 vertCount, u32 vertStride (at least 40)
     *   50: vertCount * vertStride vertex records:
     *         0  float3 pos
     *         12 float3 normal
     *         24 u8 r, u8 g, u8 b, u8 a
     *   then: u32 index count, u32 indices
     * v4 only, optionally at the end: u32 LOD count, u32 LOD entries.
     */
    @Throws(CsgException::class)
    private fun decodeList(b: ByteArray, version: Int): Decoded {
        val bb = wrapLittleEndian(b, 42)
        val nv = bb.int
        val stride = bb.int
        if (nv < 0 || stride < 40 || nv.toLong() * stride + 50 > b.size) {
            throw CsgException("bad vertex data")
        }
        val pos = FloatArray(nv * 3)
        val nrm = FloatArray(nv * 3)
        val col = IntArray(nv)
        for (i in 0 until nv) {
            val s = 50 + i * stride
            bb.position(s)
            pos[i * 3] = bb.float
            pos[i * 3 + 1] = bb.float
            pos[i * 3 + 2] = bb.float
            nrm[i * 3] = bb.float
            nrm[i * 3 + 1] = bb.float
            nrm[i * 3 + 2] = bb.float
            val r = b[s + 24].toInt() and 0xFF
            val g = b[s + 25].toInt() and 0xFF
            val bl = b[s + 26].toInt() and 0xFF
            val a = b[s + 27].toInt() and 0xFF
            col[i] = (a shl 24) or (r shl 16) or (g shl 8) or bl
        }
        bb.position(50 + nv * stride)
        if (bb.remaining() < 4) throw CsgException("missing indices")
        val ni = bb.int
        if (ni < 0 || ni.toLong() * 4 > bb.remaining()) throw CsgException("bad index count")
        val idx = IntArray(ni) { bb.int }
        checkIndices(idx, nv)
        var lods: IntArray? = null
        if (version >= 4 && bb.remaining() >= 4) {
            val n = bb.int
            if (n in 1..64 && bb.remaining() >= n * 4) lods = IntArray(n) { bb.int }
        }
        return Decoded(pos, nrm, col, firstLod(idx, lods))
    }

    /**
     * Packed layout from offset 10; every block starts with a u16 vertex count:
     *   positions (float3 each), u32 size + normals (u16 xyz each),
     *   colors (r, g, b, a), a 1-byte and an 8-byte per-vertex block (skipped),
     *   u32 size + skipped block, u32 index count, u32 byte count + delta-coded
     *   indices, then an optional u32 LOD count and u32 LOD entries.
     */
    @Throws(CsgException::class)
    private fun decodePacked(b: ByteArray): Decoded {
        val bb = wrapLittleEndian(b, 10)
        val nv = readVertexCount(bb, -1)
        if (bb.remaining() < nv * 12) throw CsgException("bad positions")
        val pos = FloatArray(nv * 3) { bb.float }
        readVertexCount(bb, nv)
        val nSize = bb.int
        if (nSize != nv * 6 || bb.remaining() < nSize) throw CsgException("bad normals")
        val nrm = FloatArray(nv * 3) { (bb.short.toInt() and 0xFFFF) / 32767f - 1f }
        readVertexCount(bb, nv)
        val col = IntArray(nv)
        for (i in 0 until nv) {
            val r = bb.get().toInt() and 0xFF
            val g = bb.get().toInt() and 0xFF
            val bl = bb.get().toInt() and 0xFF
            val a = bb.get().toInt() and 0xFF
            col[i] = (a shl 24) or (r shl 16) or (g shl 8) or bl
        }
        readVertexCount(bb, nv)
        bb.position(bb.position() + nv)
        readVertexCount(bb, nv)
        bb.position(bb.position() + nv * 8)
        readVertexCount(bb, nv)
        val tSize = bb.int
        bb.position(bb.position() + tSize)
        val ni = bb.int
        val iSize = bb.int
        if (ni < 0 || iSize < 0 || iSize > bb.remaining() || ni > iSize) throw CsgException("bad index data")
        val idx = decodeDeltaIndices(b, bb.position(), iSize, ni)
        checkIndices(idx, nv)
        bb.position(bb.position() + iSize)
        var lods: IntArray? = null
        if (bb.remaining() >= 4) {
            val n = bb.int
            if (n in 1..64 && bb.remaining() >= n * 4) lods = IntArray(n) { bb.int }
        }
        return Decoded(pos, nrm, col, firstLod(idx, lods))
    }

    @Throws(CsgException::class)
    private fun readVertexCount(bb: ByteBuffer, expect: Int): Int {
        val n = bb.short.toInt() and 0xFFFF
        if (expect >= 0 && n != expect) throw CsgException("inconsistent vertex count")
        return n
    }

    /** Triangle index stream: byte < 128 is a sign-extended 7-bit delta, otherwise
     *  it and the next 2 bytes form a sign-extended 23-bit delta. */
    @Throws(CsgException::class)
    fun decodeDeltaIndices(b: ByteArray, start: Int, size: Int, count: Int): IntArray {
        val out = IntArray(count)
        var p = start
        val end = start + size
        var cur = 0
        for (i in 0 until count) {
            if (p >= end) throw CsgException("index data too short")
            val t = b[p++].toInt() and 0xFF
            val delta = if (t < 128) {
                if (t >= 64) t - 128 else t
            } else {
                if (p + 2 > end) throw CsgException("index data too short")
                val raw = ((t and 0x7F) shl 16) or ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)
                p += 2
                if (raw >= 0x400000) raw - 0x800000 else raw
            }
            cur += delta
            out[i] = cur
        }
        if (p != end) throw CsgException("index data has ${end - p} extra bytes")
        return out
    }
}
