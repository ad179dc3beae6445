/*
 * Decodes a Draco-compressed triangle mesh from a byte array into triangle indices plus per-point
 * float attribute arrays. decode reads the header and skips any metadata. It then reads the face
 * and point counts, the connectivity and the attribute decoder descriptors. For each decoder group
 * it runs three passes in a fixed order: decodePortable reads integer values, decodeTransformData
 * reads quantization or octahedral parameters, and finish turns both into Attribute.values. Every
 * step reads from one shared Reader cursor, so the call order must match the byte order of the
 * stream; entropy-coded integer streams go through decodeSymbols and an rANS decoder built from a
 * frequency table.
 */
package com.obrirel.mobilestudiotest.render

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pure-Kotlin decoder for Draco-compressed triangle meshes with sequential connectivity
 * (edgebreaker meshes are rejected) and position/normal/color/texcoord/generic
 * attributes: rANS entropy decoding with normalized symbol frequencies,
 * delta+zigzag integer decoding, quantization de-normalization and
 * octahedron normal decoding.
 */
object Draco {

    /**
     * Thrown by the decoder for malformed, truncated or unsupported input.
     */
    class DracoException(msg: String) : Exception(msg)

    /**
     * Describes one attribute as read from the stream; values stays empty until decodePortable
     * (raw kind) or finish fills it with numPoints * components floats.
     */
    class Attribute(
        val type: Int,          // 0=position 1=normal 2=color 3=texcoord 4=generic
        val dataType: Int,
        val components: Int,
        val normalized: Boolean,
        val uniqueId: Long
    ) {
        /** Decoded, de-quantized values: float per component per point. */
        var values: FloatArray = FloatArray(0)
    }

    /**
     * Every entry of faces has been checked to lie in [0, numPoints) before a Mesh is built.
     */
    class Mesh(
        val numPoints: Int,
        val faces: IntArray,   // triangles, 3 indices per face
        val attributes: List<Attribute>
    ) {
        /**
         * Returns only the first attribute of that type and null when none matches; later
         * attributes of the same type are ignored.
         */
        fun attribute(type: Int): Attribute? = attributes.firstOrNull { it.type == type }
    }

    /**
     * These codes are compared against the type byte stored in Attribute.type.
     */
    const val POSITION = 0
    const val NORMAL = 1
    const val COLOR = 2
    const val TEX_COORD = 3
    const val GENERIC = 4

    /**
     * Returns false when fewer than five bytes are left at off, so a short buffer never causes an
     * index error here.
     */
    fun isDraco(b: ByteArray, off: Int): Boolean =
        b.size >= off + 5 &&
            b[off] == 'D'.code.toByte() && b[off + 1] == 'R'.code.toByte() &&
            b[off + 2] == 'A'.code.toByte() && b[off + 3] == 'C'.code.toByte() &&
            b[off + 4] == 'O'.code.toByte()

    /** Decode a Draco triangle mesh from [bytes] at [off]. */
    fun decode(bytes: ByteArray, off: Int = 0, len: Int = bytes.size - off): Mesh {
        // The reader is bounded by off + len, so reads past the given slice fail even when the
        // array continues beyond it.
        val r = Reader(bytes, off, off + len)
        if (!isDraco(bytes, off)) throw DracoException("not Draco data")
        r.skip(5)
        val major = r.u8(); val minor = r.u8()
        // Packs major and minor into one number for the thresholds below, e.g. 2.2 gives 2 * 256 +
        // 2 = 514 = 0x0202.
        val version = major * 256 + minor
        if (major != 2) throw DracoException("Draco version $major.$minor isn't supported")
        val geomType = r.u8()
        if (geomType != 1) throw DracoException("not a triangle mesh")
        val method = r.u8()
        // Method 0 is sequential connectivity, the only one handled here.
        if (method != 0) throw DracoException("Draco edgebreaker meshes aren't supported")
        val flags = r.u16()
        // Bit 15 marks metadata, which is read and discarded: a count of entries, each a varint id
        // followed by a metadata block, then one more block.
        if (flags and 0x8000 != 0) {             // metadata flag
            val n = r.varintInt()
            repeat(n) { r.varint(); skipMetadata(r) }
            skipMetadata(r)
        }
        val numFaces: Int
        val numPoints: Int
        // Before version 2.2 the counts are fixed 32-bit little-endian values; from 2.2 they are
        // varints.
        if (version < 0x0202) {
            numFaces = r.i32(); numPoints = r.i32()
        } else {
            numFaces = r.varintInt(); numPoints = r.varintInt()
        }
        // The cap keeps numFaces * 3 at 60 million, well inside Int range for the index array.
        if (numFaces < 0 || numFaces > 20_000_000) throw DracoException("bad face count")
        if (numPoints < 0) throw DracoException("bad point count")

        val indices = IntArray(numFaces * 3)
        // Coding 0 stores entropy-coded index deltas; any other value stores indices at a width
        // chosen from numPoints.
        val connCoding = r.u8()
        if (connCoding == 0) {
            // Each symbol's low bit is a sign and the rest a magnitude, added to a running index:
            // symbols 6, 3, 4 give deltas +3, -1, +2 and indices 3, 2, 4.
            val enc = decodeSymbols(numFaces * 3, 1, r)
            var last = 0
            for (i in enc.indices) {
                val s = enc[i]
                var diff = s ushr 1
                if (s and 1 != 0) { // negated
                    // A negative delta larger than the running index would make it negative, so it
                    // is rejected.
                    if (diff > last) throw DracoException("bad index")
                    diff = -diff
                }
                last += diff
                indices[i] = last
            }
        } else {
            for (i in indices.indices) {
                // The width follows numPoints: under 256 one byte, under 65536 two bytes, under
                // 2^21 a varint (2.2 and later), else four bytes; e.g. 300 points read u16.
                indices[i] = when {
                    numPoints < 256 -> r.u8()
                    numPoints < 65536 -> r.u16()
                    numPoints < (1 shl 21) && version >= 0x0202 -> r.varintInt()
                    else -> r.i32()
                }
            }
        }
        // Enforces the Mesh invariant that every index names an existing point.
        for (v in indices) if (v < 0 || v >= numPoints) throw DracoException("face index out of range")

        // ----- attributes ------------------------------------------------
        val decoders = ArrayList<List<AttDecoder>>()
        val nDec = r.u8()
        for (d in 0 until nDec) {
            val numAtt = if (version < 0x0200) r.i32() else r.varintInt()
            // A rough bound against the bytes left stops huge counts before any allocation.
            if (numAtt <= 0 || numAtt > r.remaining() * 5) throw DracoException("bad attribute count")
            val metas = ArrayList<Attribute>()
            for (i in 0 until numAtt) {
                val type = r.u8()
                val dt = r.u8()
                val comps = r.u8()
                val normalized = r.u8() > 0
                // Data types must be 1 to 11, the codes typeLength and readTyped accept, and the
                // component count must be nonzero.
                if (dt == 0 || dt > 11 || comps == 0) throw DracoException("bad attribute")
                val uid = if (version < 0x0103) r.u16().toLong() else r.varint()
                metas.add(Attribute(type, dt, comps, normalized, uid))
            }
            val decs = ArrayList<AttDecoder>()
            for (a in metas) {
                // Decoder kinds: 0 raw typed values, 1 plain integers, 2 quantized floats, 3
                // octahedral normals; kinds 2 and 3 need data type 9 (float32), and 3 needs
                // exactly three components.
                val decType = r.u8()
                if (decType > 3) throw DracoException("unknown attribute decoder $decType")
                if ((decType == 2 || decType == 3) && a.dataType != 9) throw DracoException("bad attribute type")
                if (decType == 3 && a.components != 3) throw DracoException("bad normal attribute")
                decs.add(AttDecoder(a, decType))
            }
            decoders.add(decs)
        }

        // ----- per-attribute data ----------------------------------------
        for (decs in decoders) {
            // Within a group the stream holds all portable data first and then all transform data,
            // so these loops cannot be merged; finish needs the results of both.
            for (d in decs) decodePortable(d, numPoints, r)
            for (d in decs) decodeTransformData(d, r)
            for (d in decs) finish(d, numPoints)
        }

        // Attributes come out in stream order, grouped by decoder.
        val atts = decoders.flatten().map { it.att }
        return Mesh(numPoints, indices, atts)
    }

    // ------------------------------------------------------------------
    // Attribute decoding
    // ------------------------------------------------------------------

    private class AttDecoder(val att: Attribute, val kind: Int) {
        /**
         * minValues, range, qBits and octBits are set by decodeTransformData, and portable by
         * decodePortable; finish reads all of them.
         */
        var minValues = FloatArray(0); var range = 0f; var qBits = 0; var octBits = 0
        var portable = IntArray(0)
    }

    private fun decodePortable(d: AttDecoder, numPoints: Int, r: Reader) {
        val att = d.att
        // Raw kind reads numPoints * components typed values straight into floats and skips the
        // transform pass.
        if (d.kind == 0) { // raw data
            val count = valueCount(numPoints, att.components)
            // Checking the byte count first keeps a huge point count from allocating a huge array.
            if (count.toLong() * typeLength(att.dataType) > r.remaining()) throw DracoException("unexpected end of data")
            val out = FloatArray(count)
            for (i in out.indices) out[i] = readTyped(r, att.dataType)
            att.values = out
            return
        }
        // Normals travel as two octahedral coordinates per point, so counts use 2 instead of 3.
        val comp = if (d.kind == 3) 2 else att.components // normals coded as octahedral pairs
        // -2 means no prediction; any other method must be -2 to 6 and is followed by a transform
        // byte in -1 to 3.
        val method = r.i8()
        var transform = -1
        if (method != -2) { // -2 = none
            if (method < -2 || method > 6) throw DracoException("bad prediction method $method")
            transform = r.i8()
            if (transform < -1 || transform > 3) throw DracoException("bad prediction transform $transform")
        }
        // Corrections are applied only for normals with transform 2 or 3 and for other kinds with
        // transform 1 (wrap); any other combination keeps the zigzag-decoded values as they are.
        val meshPredCorners = method != -2 && (if (d.kind == 3) transform == 2 || transform == 3 else transform == 1)

        val count = valueCount(numPoints, comp)
        // A nonzero flag means entropy-coded symbols; zero means fixed-width little-endian
        // integers whose width byte comes next.
        val compressed = r.u8()
        if (compressed == 0) {
            // The width byte is peeked without consuming it, so the total size can be checked
            // before allocating.
            r.need(1)
            val nbytes = r.b[r.pos].toInt() and 0xff
            if (nbytes < 1 || nbytes > 4) throw DracoException("bad raw integer size")
            if (count.toLong() * nbytes > r.remaining() - 1) throw DracoException("unexpected end of data")
        }
        val out = IntArray(count)
        if (compressed > 0) {
            val dec = decodeSymbols(count, comp, r)
            System.arraycopy(dec, 0, out, 0, dec.size)
        } else {
            val nbytes = r.u8()
            if (nbytes < 1 || nbytes > 4) throw DracoException("bad raw integer size")
            r.need(count * nbytes)
            for (i in out.indices) {
                var v = 0
                // Assembles little-endian bytes; with a width of 4 the top bit can make the result
                // negative.
                for (b in 0 until nbytes) v = v or (r.u8() shl (8 * b))
                out[i] = v
            }
        }
        // zigzag decode (not for normals with a prediction transform)
        if (!(meshPredCorners && d.kind == 3)) {
            for (i in out.indices) {
                val s = out[i]
                out[i] = (s ushr 1) xor -(s and 1)
            }
        }
        if (meshPredCorners) {
            if (d.kind == 3) { // normalized octahedral space
                // modMax must be odd and positive; a second word follows for transform 3 and is
                // skipped. octQuant is its bit length, e.g. 255 gives 8 bits, so Octa has maxQ 255
                // and center 127.
                val modMax = r.i32()
                if (transform == 3) r.i32()
                if (modMax % 2 == 0 || modMax <= 0) throw DracoException("bad normal transform data")
                val octQuant = 32 - Integer.numberOfLeadingZeros(modMax)
                val oct = Octa(octQuant)
                val pred = IntArray(2); val orig = IntArray(2)
                var i = 0
                while (i < out.size) {
                    // out is rewritten in place, so the previous pair is already reconstructed;
                    // the first pair is predicted from (0, 0), which becomes (-center, -center)
                    // after centering.
                    if (i == 0) { pred[0] = 0; pred[1] = 0 } else {
                        pred[0] = out[i - 2]; pred[1] = out[i - 1]
                    }
                    pred[0] -= oct.center; pred[1] -= oct.center
                    val inDiamond = oct.isInDiamond(pred[0], pred[1])
                    // A prediction outside the diamond is folded inside, the correction is added,
                    // and the result is unfolded again below.
                    if (!inDiamond) oct.invertDiamond(pred)
                    if (transform == 3) {
                        // For transform 3 the prediction is rotated into a fixed quadrant first,
                        // and the sum is rotated back by the inverse count (4 - rot) % 4.
                        val nonMax = (pred[0] == 0 && pred[1] == 0) || (pred[0] < 0 && pred[1] <= 0)
                        val rot = rotationCount(pred[0], pred[1])
                        if (!nonMax) rotate(pred, rot)
                        // modMax wraps the sum into [-center, center]; with center 127 and maxQ
                        // 255, 130 becomes -125.
                        orig[0] = oct.modMax(pred[0] + out[i]); orig[1] = oct.modMax(pred[1] + out[i + 1])
                        if (!nonMax) rotate(orig, (4 - rot) % 4)
                    } else {
                        orig[0] = oct.modMax(pred[0] + out[i]); orig[1] = oct.modMax(pred[1] + out[i + 1])
                    }
                    if (!inDiamond) oct.invertDiamond(orig)
                    out[i] = orig[0] + oct.center; out[i + 1] = orig[1] + oct.center
                    i += 2
                }
            } else {
                // wrap transform
                val minV = r.i32(); val maxV = r.i32()
                if (minV > maxV) throw DracoException("bad wrap transform data")
                // maxV - minV + 1 is computed in Long so that extreme bounds cannot overflow; the
                // span must fit in an Int.
                val maxDif = (maxV.toLong() - minV).let {
                    if (it >= Int.MAX_VALUE) throw DracoException("bad wrap transform data"); (1L + it).toInt()
                }
                for (i in out.indices) {
                    // Each value is predicted from the same component of the previous point,
                    // clamped to [minV, maxV]; the first point predicts 0.
                    val pred = when {
                        i < comp -> 0
                        out[i - comp] > maxV -> maxV
                        out[i - comp] < minV -> minV
                        else -> out[i - comp]
                    }
                    var v = out[i] + pred
                    // The sum is wrapped once into range: with minV 0 and maxV 9 (maxDif 10),
                    // correction 7 plus prediction 5 gives 12 and becomes 2.
                    if (v > maxV) v -= maxDif else if (v < minV) v += maxDif
                    out[i] = v
                }
            }
        }
        d.portable = out
    }

    /** Transform data between the per-attribute portable decode and the per-vertex finish. */
    private fun decodeTransformData(d: AttDecoder, r: Reader) {
        // Kinds 0 and 1 have no transform data, so nothing is read for them.
        when (d.kind) {
            2 -> { // quantization
                d.minValues = FloatArray(d.att.components) { r.f32() }
                d.range = r.f32()
                d.qBits = r.u8()
                // The bit limit keeps the 1 shl qBits in finish within Int range.
                if (d.qBits < 1 || d.qBits > 30) throw DracoException("bad quantization")
            }
            3 -> { // octahedral normal
                // octBits is not checked here; the Octa constructor rejects values outside 2 to
                // 30.
                d.octBits = r.u8()
            }
        }
    }

    private fun finish(d: AttDecoder, numPoints: Int) {
        val att = d.att
        when (d.kind) {
            0 -> {} // values already set
            1 -> { // integer attribute
                val out = FloatArray(d.portable.size)
                for (i in out.indices) out[i] = d.portable[i].toFloat()
                att.values = out
            }
            2 -> { // quantized
                // Each step is range / (2^qBits - 1); with qBits 11, range 2.0 and min -1, value
                // 1023 gives 1023 * 2 / 2047 - 1, about -0.0005.
                val maxQ = (1 shl d.qBits) - 1
                val range = d.range / maxQ
                val comps = att.components
                val out = FloatArray(valueCount(numPoints, comps))
                for (i in out.indices) {
                    // i % comps picks the per-component minimum, since values are interleaved
                    // point by point.
                    out[i] = d.portable[i] * range + d.minValues[i % comps]
                }
                att.values = out
            }
            3 -> { // octahedral normal
                val oct = Octa(d.octBits)
                val out = FloatArray(valueCount(numPoints, 3))
                for (i in 0 until numPoints) {
                    // Each point's two portable coordinates expand to three floats at offset i *
                    // 3.
                    oct.toUnit(d.portable[i * 2], d.portable[i * 2 + 1], out, i * 3)
                }
                att.values = out
            }
        }
    }

    // ------------------------------------------------------------------
    // Octahedral normal transform
    // ------------------------------------------------------------------

    private class Octa(quantBits: Int) {
        /**
         * maxQ is 2^bits - 1, maxValue one less, center half of maxValue, and scale maps [0,
         * maxValue] onto [0, 2]; e.g. 8 bits give 255, 254, 127 and 2/254.
         */
        val maxQ: Int; val maxValue: Int; val center: Int; val scale: Float
        init {
            if (quantBits < 2 || quantBits > 30) throw DracoException("bad normal quantization")
            maxQ = (1 shl quantBits) - 1                 // odd
            maxValue = maxQ - 1
            center = maxValue / 2
            scale = 2f / maxValue
        }
        /**
         * The sum is done in Long so that large coordinates cannot overflow the comparison.
         */
        fun isInDiamond(s: Int, t: Int) = abs(s).toLong() + abs(t) <= center
        /**
         * Adds or subtracts maxQ so that values leave the range [-center, center] by at most one
         * period.
         */
        fun modMax(x: Int) = if (x > center) x - maxQ else if (x < -center) maxQ + x else x
        /**
         * Reflects a point across the diamond edge of its quadrant, with ties on an axis settled
         * by the when below; e.g. center 127 maps (100, 50) to (77, 27), which lies inside the
         * diamond.
         */
        fun invertDiamond(p: IntArray) {
            val s = p[0]; val t = p[1]
            val (signS, signT) = when {
                s >= 0 && t >= 0 -> 1 to 1
                s <= 0 && t <= 0 -> -1 to -1
                else -> (if (s > 0) 1 else -1) to (if (t > 0) 1 else -1)
            }
            val us = 2 * s - signS * center
            val ut = 2 * t - signT * center
            val (a, b) = if (signS * signT >= 0) {
                -ut to -us
            } else {
                ut to us
            }
            p[0] = (a + signS * center) / 2
            p[1] = (b + signT * center) / 2
        }
        fun toUnit(si: Int, ti: Int, out: FloatArray, o: Int) {
            // y and z map from [0, maxValue] to [-1, 1], and x = 1 - |y| - |z|; when x is
            // negative, y and z each move toward zero by -x. E.g. with 8 bits, (127, 127) gives
            // (1, 0, 0).
            var y = si * scale - 1
            var z = ti * scale - 1
            val x = 1 - abs(y) - abs(z)
            val xo = if (-x < 0) 0f else -x
            y += if (y < 0) xo else -xo
            z += if (z < 0) xo else -xo
            // normalize
            val n2 = x * x + y * y + z * z
            // A near-zero vector is written as zeros instead of being divided by a tiny length.
            if (n2 < 1e-6f) { out[o] = 0f; out[o + 1] = 0f; out[o + 2] = 0f }
            else {
                val inv = 1f / sqrt(n2)
                out[o] = x * inv; out[o + 1] = y * inv; out[o + 2] = z * inv
            }
        }
    }

    /**
     * Picks a quarter-turn count from the quadrant of (x, y), e.g. (3, 2) gives 2 and (0, 5) gives
     * 3.
     */
    private fun rotationCount(x: Int, y: Int): Int = when {
        x == 0 -> when { y == 0 -> 0; y > 0 -> 3; else -> 1 }
        x > 0 -> if (y >= 0) 2 else 1
        else -> if (y <= 0) 0 else 3
    }

    private fun rotate(p: IntArray, count: Int) {
        val x = p[0]; val y = p[1]
        when (count) {
            // Each count is that many quarter turns: 1 maps (x, y) to (y, -x), so turning by count
            // and then 4 - count restores the point.
            1 -> { p[0] = y; p[1] = -x }
            2 -> { p[0] = -x; p[1] = -y }
            3 -> { p[0] = -y; p[1] = x }
            else -> {}
        }
    }

    // ------------------------------------------------------------------
    // Symbol entropy decoding (rANS with normalized frequencies)
    // ------------------------------------------------------------------

    private fun decodeSymbols(numValues: Int, numComponents: Int, r: Reader): IntArray {
        val out = IntArray(numValues)
        // An empty request consumes no bytes, not even the scheme byte.
        if (numValues == 0) return out
        val scheme = r.u8()
        when (scheme) {
            // Tagged scheme: one rANS symbol per group of numComponents values gives a bit length,
            // and each value in the group is read with that length from the LSB-first bit stream
            // that follows the rANS block.
            0 -> { // tagged scheme
                val tagDec = createSymbolDecoder(r, 5)
                tagDec.start(r)
                if (tagDec.numSymbols == 0) throw DracoException("no tag symbols")
                val bits = BitReader(r.b, r.pos, r.end)
                var op = 0
                var i = 0
                while (i < numValues) {
                    val bitLength = tagDec.read()
                    if (bitLength > 32) throw DracoException("bad tag")
                    var j = 0
                    // The op bound stops a last, partial group from writing past numValues.
                    while (j < numComponents && op < numValues) { out[op++] = bits.get(bitLength); j++ }
                    i += numComponents
                }
                // The reader skips only the bytes the bit reader touched, rounded up to whole
                // bytes.
                r.pos += bits.bytesUsed()
                if (r.pos > r.end) throw DracoException("unexpected end of data")
            }
            1 -> { // raw scheme
                // Raw scheme: the bit length (1 to 18) sets the rANS precision via precisionBits;
                // every value is one symbol.
                val bitLength = r.u8()
                if (bitLength < 1 || bitLength > 18) throw DracoException("bad symbol bit length $bitLength")
                val dec = createSymbolDecoder(r, bitLength)
                if (dec.numSymbols == 0) throw DracoException("no symbols")
                dec.start(r)
                for (i in 0 until numValues) out[i] = dec.read()
            }
            else -> throw DracoException("unknown symbol coding")
        }
        return out
    }

    private fun createSymbolDecoder(r: Reader, uniqueSymbolBits: Int): SymbolDecoder {
        val n = r.varintInt()
        // A loose bound against the bytes left rejects absurd symbol counts before allocating the
        // table.
        if (n / 64 > r.remaining()) throw DracoException("too many symbols")
        if (n == 0) return SymbolDecoder(0, null)
        // normalized frequencies of 1 to 4 bytes each, with run-length coding of zeros
        val freqs = IntArray(n)
        var i = 0
        while (i < n) {
            val b0 = r.u8()
            val mode = b0 and 3
            // The low two bits choose the form: mode 3 is a run of 1 + (b0 ushr 2) zero entries,
            // already zero in freqs. Otherwise mode counts extra bytes, e.g. 0x05 then 0x02 gives
            // 1 or (2 shl 6) = 129.
            if (mode == 3) { // RLE of zero probabilities
                val nzeros = b0 ushr 2
                // The run must end inside the table; reaching n or beyond is rejected.
                if (i + nzeros >= n) throw DracoException("bad probability run")
                i += 1 + nzeros
                continue
            }
            var prob = b0 ushr 2
            for (b in 0 until mode) prob = prob or (r.u8() shl (8 * (b + 1) - 2))
            freqs[i++] = prob
        }
        val ans = RAns(precisionBits(uniqueSymbolBits), freqs)
        return SymbolDecoder(n, ans)
    }

    /**
     * Precision is 1.5 times the bit count, clamped to 12 to 20: the tagged scheme's 5 gives 12,
     * and 18 gives 27, clamped to 20.
     */
    private fun precisionBits(unique: Int): Int =
        (3 * unique / 2).coerceIn(12, 20)

    private class SymbolDecoder(val numSymbols: Int, val ans: RAns?) {
        fun start(r: Reader) {
            // Reads the byte length of the rANS block, points the decoder at that slice and moves
            // the reader past it; it must run before read.
            val bytes = r.varint()
            if (bytes < 0 || bytes > r.remaining()) throw DracoException("bad rANS size")
            val n = bytes.toInt()
            val ans = ans ?: throw DracoException("no symbols")
            ans.init(r.b, r.pos, n)
            r.pos += n
        }
        fun read(): Int = ans!!.read()
    }

    /** rANS decoder (normalized-frequency variant used by Draco's symbol entropy coder). */
    private class RAns(precisionBits: Int, probs: IntArray) {
        /**
         * precision is 2^bits and lBase = 4 * precision is the lowest normalized state; init keeps
         * the starting state below 256 * lBase.
         */
        private val precision = 1 shl precisionBits
        private val lBase = precision.toLong() * 4
        private val lut: IntArray         // precision -> symbol
        private val prob = probs.copyOf()
        private val cum = IntArray(probs.size)
        private var state = 0L
        private var offset = 0            // buffer read cursor, counts down
        private var buf = ByteArray(0)
        private var start = 0

        /**
         * Builds cumulative starts and a lookup from each slot in [0, precision) to its symbol;
         * frequencies must sum to exactly precision. E.g. [1024, 3072] at 4096 gives cum [0,
         * 1024], and slots 0 to 1023 map to symbol 0.
         */
        init {
            var c = 0L
            lut = IntArray(precision)
            var actPrec = 0
            for (i in probs.indices) {
                cum[i] = c.toInt()
                c += probs[i].toLong() and 0xffffffffL
                if (c > precision) throw DracoException("bad probability table")
                for (j in actPrec until c.toInt()) lut[j] = i
                actPrec = c.toInt()
            }
            if (c != precision.toLong()) throw DracoException("bad probability table")
        }

        /**
         * The top two bits of the block's last byte say whether the initial state takes 1, 2, 3 or
         * 4 trailing little-endian bytes; the remaining bits are masked in, and the bytes before
         * them are what read consumes.
         */
        fun init(b: ByteArray, s: Int, len: Int) {
            if (len < 1) throw DracoException("empty rANS data")
            buf = b; start = s
            val last = b[s + len - 1].toInt() and 0xff
            when (last ushr 6) {
                0 -> { offset = len - 1; state = (last and 0x3f).toLong() }
                1 -> {
                    if (len < 2) throw DracoException("bad rANS data")
                    offset = len - 2
                    state = readLe(b, s, len - 2, 2) and 0x3fff
                }
                2 -> {
                    if (len < 3) throw DracoException("bad rANS data")
                    offset = len - 3
                    state = readLe(b, s, len - 3, 3) and 0x3fffff
                }
                else -> {
                    if (len < 4) throw DracoException("bad rANS data")
                    offset = len - 4
                    state = readLe(b, s, len - 4, 4) and 0x3fffffff
                }
            }
            state += lBase
            if (state >= lBase * 256) throw DracoException("bad rANS state")
        }
        private fun readLe(b: ByteArray, s: Int, at: Int, n: Int): Long {
            var v = 0L
            for (k in 0 until n) v = v or ((b[s + at + k].toLong() and 0xff) shl (8 * k))
            return v
        }
        fun read(): Int {
            // Refills the state one byte at a time from the end of the block toward its start
            // while it is below lBase and bytes remain.
            while (state < lBase && offset > 0) {
                state = state * 256 + (buf[start + --offset].toLong() and 0xff)
            }
            // slot = state mod precision picks the symbol, and the state becomes freq * quotient +
            // slot - cum. E.g. at 4096 with [1024, 3072], state 20000 gives quotient 4 and slot
            // 3616, so symbol 1 and new state 14880.
            val quo = state / precision
            val rem = (state % precision).toInt()
            val symbol = lut[rem]
            state = (prob[symbol].toLong() and 0xffffffffL) * quo + rem - cum[symbol]
            return symbol
        }
    }

    // ------------------------------------------------------------------
    // Low-level reader
    // ------------------------------------------------------------------

    private fun valueCount(numPoints: Int, comps: Int): Int {
        // The product is formed in Long so that an overflow is caught instead of wrapping.
        val n = numPoints.toLong() * comps
        if (n < 0 || n > Int.MAX_VALUE) throw DracoException("too many attribute values")
        return n.toInt()
    }

    /**
     * Byte width of each data type code, used to check raw data length before reading.
     */
    private fun typeLength(dt: Int): Int = when (dt) {
        1, 2, 11 -> 1
        3, 4 -> 2
        5, 6, 9 -> 4
        7, 8, 10 -> 8
        else -> throw DracoException("bad data type $dt")
    }

    /**
     * Every type becomes a Float; 64-bit values are built from two little-endian words and can
     * lose precision in the conversion.
     */
    private fun readTyped(r: Reader, dt: Int): Float = when (dt) {
        1 -> r.i8().toFloat()
        2 -> r.u8().toFloat()
        3 -> r.u16().toShort().toFloat()
        4 -> r.u16().toFloat()
        5 -> r.i32().toFloat()
        6 -> (r.i32().toLong() and 0xffffffffL).toFloat()
        7 -> ((r.i32().toLong() and 0xffffffffL) or (r.i32().toLong() shl 32)).toFloat()
        8 -> ((r.i32().toLong() and 0xffffffffL) or (r.i32().toLong() shl 32)).toFloat()
        9 -> r.f32()
        10 -> Double.fromBits((r.i32().toLong() and 0xffffffffL) or (r.i32().toLong() shl 32)).toFloat()
        11 -> r.u8().toFloat()
        else -> throw DracoException("bad data type $dt")
    }

    /**
     * Each entry is a key of u8 length and a value of varint length; nested blocks recurse, capped
     * at depth 32.
     */
    private fun skipMetadata(r: Reader, depth: Int = 0) {
        if (depth > 32) throw DracoException("metadata too deep")
        val n = r.varintInt()
        repeat(n) {
            r.skip(r.u8()) // key
            r.skip(r.varintInt()) // value
        }
        val m = r.varintInt()
        repeat(m) {
            r.skip(r.u8()) // sub key
            skipMetadata(r, depth + 1)
        }
    }

    /**
     * Little-endian reader where need() checks every read against end; pos is also moved directly
     * by decodeSymbols and SymbolDecoder.start.
     */
    private class Reader(val b: ByteArray, var pos: Int, val end: Int) {
        fun remaining() = end - pos
        fun need(n: Int) { if (n < 0 || n > end - pos) throw DracoException("unexpected end of data") }
        fun u8(): Int { need(1); return b[pos++].toInt() and 0xff }
        fun i8(): Int { need(1); return b[pos++].toInt() }
        fun u16(): Int { need(2); val v = (b[pos].toInt() and 0xff) or ((b[pos + 1].toInt() and 0xff) shl 8); pos += 2; return v }
        fun i32(): Int {
            need(4)
            val v = (b[pos].toInt() and 0xff) or
                ((b[pos + 1].toInt() and 0xff) shl 8) or
                ((b[pos + 2].toInt() and 0xff) shl 16) or
                ((b[pos + 3].toInt() and 0xff) shl 24)
            pos += 4; return v
        }
        fun f32(): Float = java.lang.Float.intBitsToFloat(i32())
        /**
         * Seven bits per byte, low group first, while the high bit is set; e.g. 0xAC 0x02 gives 44
         * + (2 shl 7) = 300.
         */
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val v = u8()
                result = result or ((v and 0x7f).toLong() shl shift)
                if (v and 0x80 == 0) return result
                shift += 7
                if (shift > 63) throw DracoException("bad varint")
            }
        }
        /**
         * Rejects values outside 0 to Int.MAX_VALUE so that callers can use them as counts.
         */
        fun varintInt(): Int { val v = varint(); if (v < 0 || v > Int.MAX_VALUE) throw DracoException("value out of range"); return v.toInt() }
        fun skip(n: Int) { need(n); pos += n }
    }

    /** Bit reader for the tagged symbol scheme: bits are packed LSB-first. */
    private class BitReader(private val b: ByteArray, private var start: Int, private val end: Int) {
        /**
         * bit is a running bit position shared by all get calls, so consecutive values pack back
         * to back.
         */
        private var bit = 0L
        fun get(n: Int): Int {
            var v = 0
            for (i in 0 until n) {
                val byteIdx = start + (bit ushr 3).toInt()
                // Positions past end read as zero bits instead of failing.
                val bitVal = if (byteIdx < end) (b[byteIdx].toInt() ushr (bit and 7).toInt()) and 1 else 0
                bit++
                v = v or (bitVal shl i)
            }
            return v
        }
        /**
         * Rounds up to whole bytes, e.g. 13 bits use 2 bytes.
         */
        fun bytesUsed(): Int = ((bit + 7) / 8).toInt()
    }
}
