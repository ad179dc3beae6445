/*
 * Decodes a binary `.rbxm`/`.rbxl` byte array into an `RbxDocument` in one `read()` call. The file
 * header is skipped, then every chunk is sliced out and decompressed with Zstd or LZ4. Chunks are
 * then handled by kind in a fixed order: metadata and shared strings first, then INST to register
 * instances by ref, then PROP to decode column-laid property values, then PRNT to build the tree.
 * Instance-valued properties are queued in `pendingRefs` while reading PROP and are bound only
 * after all PROP chunks are done. Recoverable problems are gathered in `warnings` and returned
 * with the result rather than thrown.
 */
package com.obrirel.mobilestudiotest.format

import com.obrirel.mobilestudiotest.model.Axes
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Faces
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.RawPropValue
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.SecurityCaps
import com.obrirel.mobilestudiotest.model.SharedStr
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.UniqueId
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import com.github.luben.zstd.Zstd

/** Decodes a binary `.rbxm` / `.rbxl` into an [RbxDocument]. */
class RbxBinaryReader(private val data: ByteArray) {

    /**
     * Holds a chunk name with trailing NULs stripped and its body, which is always already
     * decompressed.
     */
    private class Chunk(val name: String, val data: ByteArray)
    /**
     * Lists the refs in the order the INST chunk gave them; PROP value i belongs to the instance
     * at refs[i].
     */
    private class ClassInfo(val name: String, val refs: IntArray)

    private val warnings = ArrayList<String>()
    private val instances = HashMap<Int, Instance>()       // ref -> instance
    private val classes = HashMap<Int, ClassInfo>()        // classId -> info
    private val sharedStrings = ArrayList<ByteArray>()
    /**
     * Each entry is (owner, property name, target ref); a negative target or an unregistered ref
     * resolves to null.
     */
    private val pendingRefs = ArrayList<Triple<Instance, String, Int>>()  // instance prop ref -> target ref
    /**
     * Keeps META entries in file order; a repeated key overwrites the earlier value but keeps its
     * first position.
     */
    private val meta = LinkedHashMap<String, String>()

    fun read(): RbxDocument {
        val r = ByteReader(data)
        /**
         * Skips the first 14 header bytes; with the reads below the header takes 14+2+4+4+8 = 32
         * bytes.
         */
        r.pos = 14
        val version = r.u16()
        if (version != 0) warnings.add("Unknown file version $version")
        r.i32() // class count  (advisory; per-chunk data follows)
        r.i32() // instance count
        r.bytes(8) // padding

        // Read all chunks up front.
        val chunks = ArrayList<Chunk>()
        /**
         * Every chunk header is 16 bytes (name, compressed size, uncompressed size, reserved), so
         * fewer remaining bytes ends the scan.
         */
        while (r.remaining() >= 16) {
            // Trimming NULs lets a name shorter than four bytes, padded with NUL, compare equal to
            // "END" and the other three-letter names.
            val name = String(r.bytes(4), Charsets.ISO_8859_1).trimEnd('\u0000')
            val comp = r.i32()
            val uncomp = r.i32()
            r.i32() // reserved
            // A compressed size of 0 means the body is stored raw with the uncompressed length.
            val body = if (comp == 0) {
                r.bytes(uncomp)
            } else {
                val start = r.pos
                r.bytes(comp)
                decompress(data, start, comp, uncomp)
            }
            chunks.add(Chunk(name, body))
            if (name == "END") break
        }

        // Process chunks by kind: metadata and shared strings, then instances, then their properties.
        for (c in chunks) if (c.name == "META") readMeta(c.data)
        for (c in chunks) if (c.name == "SSTR") readSstr(c.data)
        for (c in chunks) if (c.name == "INST") readInst(c.data)
        /**
         * A failing PROP chunk is turned into a warning so one bad property doesn't abort the
         * whole document.
         */
        for (c in chunks) if (c.name == "PROP") {
            try {
                readProp(c.data)
            } catch (e: Exception) {
                warnings.add("Skipped a property: ${e.message}")
            }
        }
        // Resolve instance-valued properties now that every INST is registered.
        for ((inst, prop, ref) in pendingRefs) inst.props[prop] = if (ref < 0) null else instances[ref]
        val roots = ArrayList<Instance>()
        for (c in chunks) if (c.name == "PRNT") readPrnt(c.data, roots)

        /**
         * SIGN is listed as known so it is neither processed nor warned about; any other name only
         * produces a warning.
         */
        for (c in chunks) {
            if (c.name !in setOf("META", "SSTR", "INST", "PROP", "PRNT", "END", "SIGN")) {
                warnings.add("Ignored unknown chunk ${c.name}")
            }
        }
        return RbxDocument(roots, meta, warnings)
    }

    /**
     * The four leading bytes checked below pick Zstd; every other payload is handed to Lz4.
     */
    private fun decompress(src: ByteArray, off: Int, len: Int, out: Int): ByteArray {
        if (out < 0) throw RbxFormatException("Invalid uncompressed chunk size $out")
        val isZstd = len >= 4 && src[off] == 0x28.toByte() && src[off + 1] == 0xB5.toByte() &&
            src[off + 2] == 0x2F.toByte() && src[off + 3] == 0xFD.toByte()
        // An LZ4 block expands each input byte into at most 255 output bytes.
        if (!isZstd && out.toLong() > len.toLong() * 255) {
            throw RbxFormatException("Invalid uncompressed chunk size $out")
        }
        return if (isZstd) {
            // Any decoder failure, including Errors, is rewrapped as RbxFormatException so callers
            // see one exception type.
            val body = try { Zstd.decompress(src.copyOfRange(off, off + len), out) }
            catch (t: Throwable) { throw RbxFormatException("Could not decompress ZSTD chunk: ${t.message}") }
            // zstd-jni returns a shorter array when the frame holds less than the stated size.
            if (body.size != out) throw RbxFormatException("Invalid uncompressed chunk size $out")
            body
        } else {
            Lz4.decompress(src, off, len, out)
        }
    }

    private fun readMeta(d: ByteArray) {
        val r = ByteReader(d)
        // Each entry is a key and a value string, counted as at least 8 bytes per entry.
        val n = checkCount(r, r.i32(), 8)
        for (i in 0 until n) meta[r.string()] = r.string()
    }

    /** Rejects a count of items that cannot fit in the bytes left, given each item takes at least [bytesEach] bytes. */
    private fun checkCount(r: ByteReader, n: Int, bytesEach: Int): Int {
        // For example n = 1000 with bytesEach 8 but only 100 bytes left needs 8000 > 100 and is
        // rejected; multiplying as Long keeps a huge n from overflowing Int.
        if (n < 0 || n.toLong() * bytesEach > r.remaining().toLong()) {
            throw RbxFormatException("Invalid item count $n")
        }
        return n
    }

    private fun readSstr(d: ByteArray) {
        val r = ByteReader(d)
        r.i32() // version
        // Each entry is a 16-byte hash plus a string of at least 4 bytes, hence 20; list position
        // is the index later used by type 0x1C.
        val n = checkCount(r, r.i32(), 20)
        for (i in 0 until n) {
            r.bytes(16) // hash (ignored)
            sharedStrings.add(r.stringBytes())
        }
    }

    private fun readInst(d: ByteArray) {
        val r = ByteReader(d)
        val classId = r.i32()
        val cls = r.string()
        val format = r.u8()
        val n = checkCount(r, r.i32(), 4)
        val refs = r.refArray(n)
        // Format 1 flags every instance of the chunk as a service and adds one flag byte per
        // instance, which is skipped.
        val isService = format == 1
        if (isService) r.bytes(n) // per-instance getService flag (ignored)
        classes[classId] = ClassInfo(cls, refs)
        // A ref already seen in an earlier INST chunk is replaced by a fresh Instance here.
        for (ref in refs) {
            val inst = Instance(cls)
            inst.isService = isService
            inst.loadedRef = ref
            instances[ref] = inst
        }
    }

    private fun readPrnt(d: ByteArray, roots: MutableList<Instance>) {
        val r = ByteReader(d)
        r.u8() // version
        // Each pair is a child ref and a parent ref of 4 bytes each, stored as two separate
        // arrays.
        val n = checkCount(r, r.i32(), 8)
        val kids = r.refArray(n)
        val parents = r.refArray(n)
        for (i in 0 until n) {
            // A child ref that no INST registered is skipped; a negative or unknown parent makes
            // the child a root.
            val kid = instances[kids[i]] ?: continue
            val parent = if (parents[i] < 0) null else instances[parents[i]]
            if (parent == null) roots.add(kid) else kid.attachRaw(parent)
        }
    }

    private fun readProp(d: ByteArray) {
        val r = ByteReader(d)
        val classId = r.i32()
        val name = r.string()
        val type = r.u8()
        // PROP for an unknown class id is dropped silently without a warning.
        val ci = classes[classId] ?: return
        val refs = ci.refs
        // Every ref in ClassInfo was registered by readInst, so the lookup only fails if a later
        // INST replaced the class id with other refs.
        val insts = refs.map { instances[it]!! }
        val n = insts.size

        // Read the n values. If this type is unknown/unsupported we still know exactly how many
        // bytes it occupies (its chunk payload minus everything consumed before it), so we
        // preserve the raw bytes verbatim instead of dropping the property.
        val payloadStart = r.pos
        val values: List<Any?>
        try {
            values = readValues(r, type, n, insts, name)
        } catch (e: Exception) {
            // The fallback takes the rest of the chunk as the payload, so each RawPropValue holds
            // the shared bytes plus its own index and the count.
            val payload = d.copyOfRange(payloadStart, d.size)
            warnings.add("Preserved ${ci.name}.$name (unsupported type 0x${type.toString(16)})")
            for (i in 0 until n) {
                insts[i].props[name] = RawPropValue(type, payload, i, n)
                insts[i].propTypes[name] = type
            }
            return
        }
        // (INST-ref values are filled in the post-pass in read(); readValues registers them there.)
        for (i in 0 until n) {
            // Type 0x13 values are placeholders; the post-pass in read() writes the real instance,
            // but propTypes is still recorded here.
            if (type != 0x13) insts[i].props[name] = values[i]   // ref props are set in post-pass
            insts[i].propTypes[name] = type
        }
    }

    /** Decodes [n] CFrames laid out as: per CFrame a rotation id (followed by a 3x3 matrix when the id is 0), then all X, Y, Z. */
    private fun readCFrames(r: ByteReader, n: Int): List<CFrame> {
        // Rotations come first for all n, so positions can only be attached after the loop; with n
        // = 2 the layout is two rotations, then x0 x1, y0 y1, z0 z1.
        val rotations = ArrayList<CFrame>(n)
        for (i in 0 until n) {
            val rotationId = r.u8()
            // Id 0 carries the nine matrix floats inline; any other id is expanded by
            // rotationFromId.
            if (rotationId == 0) {
                val m = FloatArray(9) { r.f32() }
                rotations.add(CFrame(0f, 0f, 0f,
                    m[0], m[1], m[2],
                    m[3], m[4], m[5],
                    m[6], m[7], m[8]))
            } else {
                rotations.add(rotationFromId(rotationId))
            }
        }
        val xs = r.f32Array(n); val ys = r.f32Array(n); val zs = r.f32Array(n)
        return List(n) { i -> rotations[i].withPosition(Vector3(xs[i], ys[i], zs[i])) }
    }

    /**
     * Most types are stored column-wise: all n of the first field, then all n of the next, so each
     * field is read as an array and zipped by index.
     */
    private fun readValues(r: ByteReader, type: Int, n: Int, insts: List<Instance>, name: String): List<Any?> = when (type) {
        0x01 -> List(n) { bytesToStringValue(r.stringBytes()) }
        0x02 -> List(n) { r.u8() != 0 }
        0x03 -> r.i32Array(n).toList()
        0x04 -> r.f32Array(n).toList()
        0x05 -> List(n) { r.f64() }
        0x06 -> { val sc = r.f32Array(n); val off = r.i32Array(n); List(n) { UDim(sc[it], off[it]) } }
        0x07 -> {
            val xs = r.f32Array(n); val ys = r.f32Array(n)
            // Order in the data is X scales, Y scales, X offsets, Y offsets, while UDim2 takes X
            // scale, X offset, Y scale, Y offset.
            val xo = r.i32Array(n); val yo = r.i32Array(n)
            List(n) { UDim2(xs[it], xo[it], ys[it], yo[it]) }
        }
        0x08 -> List(n) { Ray(Vector3(r.f32(), r.f32(), r.f32()), Vector3(r.f32(), r.f32(), r.f32())) }
        0x09 -> List(n) { Faces(r.u8()) }
        0x0A -> List(n) { Axes(r.u8()) }
        0x0B -> r.u32Array(n).map { BrickColorV(it) }
        0x0C -> { val r0 = r.f32Array(n); val g = r.f32Array(n); val b = r.f32Array(n); List(n) { Color3(r0[it], g[it], b[it]) } }
        0x0D -> { val x = r.f32Array(n); val y = r.f32Array(n); List(n) { Vector2(x[it], y[it]) } }
        0x0E -> {
            val x = r.f32Array(n); val y = r.f32Array(n); val z = r.f32Array(n)
            List(n) { Vector3(x[it], y[it], z[it]) }
        }
        0x10 -> readCFrames(r, n)
        0x12 -> r.u32Array(n).map { EnumValue(it) }
        0x13 -> {
            val refs = r.refArray(n)
            // Only the refs are recorded here; binding is deferred because the target's INST chunk
            // may come after this PROP chunk.
            for (i in 0 until n) pendingRefs.add(Triple(insts[i], name, refs[i]))
            List<Any?>(n) { null }   // set for real once the ref resolves
        }
        0x14 -> List(n) { Vector3int16(readS16(r), readS16(r), readS16(r)) }
        0x15 -> List(n) {
            // Each key is three floats, so a key count is checked at 12 bytes per key.
            val cnt = checkCount(r, r.i32(), 12)
            NumberSequence(List(cnt) { NumberKey(r.f32(), r.f32(), r.f32()) })
        }
        0x16 -> List(n) {
            val cnt = checkCount(r, r.i32(), 20)
            // Each key is time, three color floats and one more float, 20 bytes.
            ColorSequence(List(cnt) { val t = r.f32(); val c = Color3(r.f32(), r.f32(), r.f32()); ColorKey(t, c, r.f32()) })
        }
        0x17 -> List(n) { NumberRange(r.f32(), r.f32()) }
        0x18 -> { val a = r.f32Array(n); val b = r.f32Array(n); val c = r.f32Array(n); val d = r.f32Array(n); List(n) { Rect(a[it], b[it], c[it], d[it]) } }
        0x19 -> List(n) {
            val flags = r.u8()
            // Bit 1 means five custom floats follow; bit 2 adds a sixth; without bit 1 only the
            // flags are kept.
            if (flags and 1 != 0) {
                var p = PhysicalProps(flags, r.f32(), r.f32(), r.f32(), r.f32(), r.f32())
                if (flags and 2 != 0) p = p.copy(acoustic = r.f32())
                p
            } else PhysicalProps(flags)
        }
        // Three byte planes of length n give 0–255 channels, masked so bytes above 127 aren't
        // negative.
        0x1A -> { val rs = r.bytes(n); val gs = r.bytes(n); val bs = r.bytes(n); List(n) { Color3.fromRGB(rs[it].toInt() and 0xFF, gs[it].toInt() and 0xFF, bs[it].toInt() and 0xFF) } }
        0x1B -> r.i64Array(n).toList()
        // An index outside the SSTR list yields an empty byte array instead of failing.
        0x1C -> r.u32Array(n).map { idx -> SharedStr(if (idx in sharedStrings.indices) sharedStrings[idx] else ByteArray(0)) }
        0x1E -> {
            r.u8() // unknown selector byte
            val cfs = readCFrames(r, n)
            r.u8() // optional selector byte
            val has = List(n) { r.u8() != 0 }
            List(n) { OptionalCFrame(if (has[it]) cfs[it] else null) }
        }
        // Each value is cut from the flat result as 16 bytes at offset it*16.
        0x1F -> { val flat = r.interleaved(n, 16); List(n) { UniqueId(flat.copyOfRange(it * 16, it * 16 + 16)) } }
        0x20 -> List(n) { FontValue(r.string(), r.u16(), r.u8(), r.string()) }
        // The 8 bytes are folded most significant first, so bytes 00 00 00 00 00 00 01 02 give
        // 0x0102 = 258.
        0x21 -> r.u64Array(n).map { SecurityCaps(it) }
        0x22 -> {
            // Content: array of type-index, then a string pool, then a ref pool, then an ext pool
            // (skipped here). Index 1 → next string, 2 → next ref, else none.
            val typesArr = r.i32Array(n)
            val strPool = ArrayList<String>(); for (i in 0 until r.i32()) strPool.add(r.string())
            val refPool = r.refArray(checkCount(r, r.i32(), 4))
            val extPool = r.i32(); if (extPool != 0) r.refArray(checkCount(r, extPool, 4))
            // si and ri are cursors that advance only on use, so types [1, 2, 1] take strings 0
            // and 1 and ref 0; an exhausted pool yields "" or a null instance.
            var si = 0; var ri = 0
            List(n) {
                when (typesArr[it]) {
                    1 -> ContentValue(1, if (si < strPool.size) strPool[si++] else "")
                    // Unlike type 0x13 this resolves the instance immediately, which works because
                    // every INST chunk was read before any PROP.
                    2 -> { val ref = if (ri < refPool.size) refPool[ri++] else -1; ContentValue(2, "", if (ref < 0) null else instances[ref]) }
                    else -> ContentValue(0)
                }
            }
        }
        else -> throw RbxFormatException("unsupported type 0x${type.toString(16)} for '$name'")
    }

    private fun readS16(r: ByteReader): Int {
        val v = r.u16()
        // The unsigned 16-bit value is sign-extended: 0xFFFF gives -1 and 0x8000 gives -32768.
        return if (v >= 0x8000) v - 0x10000 else v
    }
}
