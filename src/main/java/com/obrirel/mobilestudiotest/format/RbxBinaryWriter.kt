/*
 * Serializes a forest of Instance trees into one byte array: a fixed header followed by tagged
 * chunks, all stored uncompressed. write gathers the archivable instances in preorder, assigns
 * them referent numbers, groups them by class name and builds a deduplicated shared-string pool.
 * It then emits META, SSTR, INST, PROP, PRNT and END chunks in that order, through a local chunk
 * helper that appends to a single ByteWriter. writeValues turns one property column into bytes by
 * its numeric type code. The referent map and the pool from write are passed into it, so
 * references and shared strings resolve to the same numbers written elsewhere.
 */
package com.obrirel.mobilestudiotest.format

import com.obrirel.mobilestudiotest.model.Axes
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Faces
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.PropType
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
import java.security.MessageDigest
import java.util.Base64
import java.util.IdentityHashMap

/**
 * Encoder for the Roblox binary model format.
 *
 * Values kept as [RawPropValue] are written back byte-for-byte when every instance of the
 * class still holds the same raw payload at its original index. Other properties are encoded
 * from their typed values.
 */
object RbxBinaryWriter {

    /**
     * With empty roots the output still holds the header with zero counts, an empty PRNT chunk and
     * END, but no INST or PROP chunks.
     */
    fun write(roots: List<Instance>, meta: Map<String, String>): ByteArray {
        // Collect the save set with a stable preorder (parents always precede children).
        val all = ArrayList<Instance>()
        fun collect(i: Instance) {
            // Returning here drops the whole subtree, so every saved instance's saved ancestors
            // appear earlier in all.
            if (!i.archivable) return
            all.add(i)
            for (c in i.children) collect(c)
        }
        for (r in roots) collect(r)

        // Stable referents that survive repeated save/load: reuse numbers when unique.
        val ref = IdentityHashMap<Instance, Int>()
        val used = HashSet<Int>()
        // used.add returns false for a repeated loadedRef, so only the first instance in preorder
        // keeps that number and later duplicates fall through to fresh numbers.
        for (i in all) if (i.loadedRef >= 0 && used.add(i.loadedRef)) ref[i] = i.loadedRef
        // Example: loaded refs 0, 3, 3 give used = {0, 3} and next = 4, so the duplicate gets 4
        // and new instances get 5, 6 and so on. With nothing reused, numbering starts at 0.
        var next = (used.maxOrNull() ?: -1) + 1
        for (i in all) if (i !in ref) ref[i] = next++

        // Group by class (sorted for determinism).
        val classes = sortedMapOf<String, MutableList<Instance>>()
        // Class index is the position in classNames, and both the INST and PROP loops iterate this
        // same list, so their indices agree.
        for (i in all) classes.getOrPut(i.className) { mutableListOf() }.add(i)
        val classNames = classes.keys.toList()

        // SharedStrings pool: dedupe payloads.
        val pool = LinkedHashMap<String, Pair<Int, ByteArray>>() // key -> (index, bytes)
        for (i in all) for (v in i.props.values) if (v is SharedStr) {
            // Arrays compare by identity as map keys, so the payload is turned into a Base64
            // string so that equal contents share one entry. The index is the insertion order,
            // starting at 0.
            val key = Base64.getEncoder().encodeToString(v.bytes)
            if (key !in pool) pool[key] = pool.size to v.bytes
        }

        val out = ByteWriter()
        // The header is a signature, a zero u16, the class count, the instance count and eight
        // zero bytes.
        out.bytes("<roblox!".toByteArray(Charsets.ISO_8859_1))
        out.bytes(byteArrayOf(0x89.toByte(), 0xFF.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))
        out.u16(0)
        out.i32(classNames.size)
        out.i32(all.size)
        out.bytes(ByteArray(8))

        // copyOf(4) pads short tags with zero bytes, so "END" is written as three letters plus a
        // zero.
        fun chunk(tag: String, body: ByteArray) {
            val tb = tag.toByteArray(Charsets.ISO_8859_1).copyOf(4)
            out.bytes(tb)
            out.i32(0)              // compressed length 0 -> body uncompressed
            out.i32(body.size)      // uncompressed length
            out.i32(0)
            out.bytes(body)
        }

        // The chunk is skipped entirely for an empty map; otherwise it holds the count and then
        // key and value strings in the map's iteration order.
        if (meta.isNotEmpty()) {
            val b = ByteWriter()
            b.i32(meta.size)
            for ((k, v) in meta) { b.string(k); b.string(v) }
            chunk("META", b.toByteArray())
        }
        if (pool.isNotEmpty()) {
            val b = ByteWriter()
            // After a leading zero and the count, each entry is the MD5 digest of the payload
            // followed by the payload, in pool index order, which is the order the type 28 indices
            // refer to.
            b.i32(0)
            b.i32(pool.size)
            for ((_, p) in pool.entries) {
                val md5 = MessageDigest.getInstance("MD5").digest(p.second)
                b.bytes(md5)
                b.string(p.second)
            }
            chunk("SSTR", b.toByteArray())
        }

        // INST chunks
        classNames.forEachIndexed { classIdx, className ->
            val group = classes[className]!!
            val b = ByteWriter()
            b.i32(classIdx)
            b.string(className)
            // One service instance marks the whole class group as a service, which adds one byte
            // of 1 per instance after the referents.
            val isService = group.any { it.isService }
            b.u8(if (isService) 1 else 0)
            b.i32(group.size)
            // Group order is preorder order filtered to this class, and every PROP column for the
            // class follows the same order.
            b.refArray(IntArray(group.size) { ref[group[it]]!! })
            if (isService) repeat(group.size) { b.u8(1) }
            chunk("INST", b.toByteArray())
        }

        // PROP chunks — every property present on any instance of the class (and the name).
        classNames.forEachIndexed { classIdx, className ->
            val group = classes[className]!!
            // Name always comes first, then the union of property keys in first-seen order.
            // Instances lacking a key get PropType.default for the column.
            val names = LinkedHashSet<String>()
            names.add("Name")
            for (inst in group) names.addAll(inst.props.keys)
            for (pn in names) {
                // Raw passthrough if every instance still holds the identical raw value;
                // otherwise a raw property is left out.
                val raw = group.firstNotNullOfOrNull { it.props[pn] as? RawPropValue }
                if (raw != null) {
                    // Example: if the stored count is 3 but the group now has 4 instances, or one
                    // instance holds a raw value whose index differs from its position, or whose
                    // payload is a different array object (=== compares identity), the check
                    // fails.
                    if (raw.count == group.size && group.withIndex().all { (idx, inst) -> (inst.props[pn] as? RawPropValue)?.let { rv -> rv.payload === raw.payload && rv.index == idx } == true }) {
                        val b = ByteWriter()
                        b.i32(classIdx)
                        b.string(pn)
                        b.u8(raw.type)
                        b.bytes(raw.payload)
                        chunk("PROP", b.toByteArray())
                    }
                    continue
                }
                // Typed encode
                val type = group.firstNotNullOfOrNull { it.propTypes[pn] }
                    ?: group.firstOrNull { pn in it.props }?.let { PropType.infer(it.props[pn]) }
                    ?: 1
                val values = group.map { inst ->
                    when {
                        // Name comes from inst.name even when props also has a "Name" entry.
                        pn == "Name" -> inst.name
                        // A key present with a null value stays null here, and writeValues then
                        // writes its fallback for that type.
                        pn in inst.props -> inst.props[pn]
                        else -> PropType.default(type)
                    }
                }
                val b = ByteWriter()
                b.i32(classIdx)
                b.string(pn)
                b.u8(type)
                writeValues(b, type, values, ref, pool)
                chunk("PROP", b.toByteArray())
            }
        }

        // PRNT chunk
        run {
            val b = ByteWriter()
            b.u8(0)
            // The chunk holds a zero byte, the count, child referents, then parent referents in
            // preorder. A root, or an instance whose parent is outside the save set, gets -1.
            b.i32(all.size)
            b.refArray(IntArray(all.size) { ref[all[it]]!! })
            b.refArray(IntArray(all.size) { (all[it].parent?.let { p -> ref[p] }) ?: -1 })
            chunk("PRNT", b.toByteArray())
        }

        // END
        chunk("END", "</roblox>".toByteArray(Charsets.ISO_8859_1))
        return out.toByteArray()
    }

    /**
     * Any non-Number, including null, becomes 0f.
     */
    private fun asFloat(v: Any?): Float =
        (v as? Number)?.toFloat() ?: 0f

    /**
     * Tries a Number first, then EnumValue.value, then BrickColorV.number, and otherwise gives 0.
     */
    private fun asInt(v: Any?): Int =
        (v as? Number)?.toInt() ?: (v as? EnumValue)?.value ?: (v as? BrickColorV)?.number ?: 0

    /**
     * Writes every rotation record first (a zero byte plus nine floats in row order), then all x
     * positions, all y positions and all z positions as three separate arrays.
     */
    private fun writeCFrames(w: ByteWriter, cfs: List<CFrame>) {
        for (c in cfs) {
            w.u8(0)
            w.f32(c.r00); w.f32(c.r01); w.f32(c.r02)
            w.f32(c.r10); w.f32(c.r11); w.f32(c.r12)
            w.f32(c.r20); w.f32(c.r21); w.f32(c.r22)
        }
        w.f32Array(FloatArray(cfs.size) { cfs[it].x })
        w.f32Array(FloatArray(cfs.size) { cfs[it].y })
        w.f32Array(FloatArray(cfs.size) { cfs[it].z })
    }

    /**
     * Writes one column of n values in group order. Each case substitutes a zero, identity or
     * default value for nulls or wrong types, so every column has exactly n entries. Some types
     * are laid out per component across all values, others as one record per value.
     */
    private fun writeValues(
        w: ByteWriter,
        type: Int,
        vals: List<Any?>,
        ref: IdentityHashMap<Instance, Int>,
        pool: Map<String, Pair<Int, ByteArray>>,
    ) {
        val n = vals.size
        when (type) {
            // BinaryString keeps its bytes and ContentValue writes its uri. Anything else uses
            // toString, and null becomes an empty string.
            1 -> for (v in vals) when (v) {
                is BinaryString -> w.string(v.bytes)
                is ContentValue -> w.string(v.uri)
                else -> w.string(v?.toString() ?: "")
            }
            // Only a Boolean true gives 1; the string "true" or a number gives 0.
            2 -> for (v in vals) w.u8(if (v == true) 1 else 0)
            3 -> w.i32Array(IntArray(n) { asInt(vals[it]) })
            4 -> w.f32Array(FloatArray(n) { asFloat(vals[it]) })
            // Doubles are written one by one rather than as an array.
            5 -> for (v in vals) w.f64((v as? Number)?.toDouble() ?: 0.0)
            6 -> {
                val a = vals.map { (it as? UDim) ?: UDim(0f, 0) }
                w.f32Array(FloatArray(n) { a[it].scale })
                w.i32Array(IntArray(n) { a[it].offset })
            }
            7 -> {
                val a = vals.map { (it as? UDim2) ?: UDim2(0f, 0, 0f, 0) }
                w.f32Array(FloatArray(n) { a[it].xs }); w.f32Array(FloatArray(n) { a[it].ys })
                w.i32Array(IntArray(n) { a[it].xo }); w.i32Array(IntArray(n) { a[it].yo })
            }
            8 -> for (v in vals) {
                val r = (v as? Ray) ?: Ray(Vector3.ZERO, Vector3.ZERO)
                w.f32(r.origin.x); w.f32(r.origin.y); w.f32(r.origin.z)
                w.f32(r.direction.x); w.f32(r.direction.y); w.f32(r.direction.z)
            }
            9 -> for (v in vals) w.u8((v as? Faces)?.mask ?: 0)
            10 -> for (v in vals) w.u8((v as? Axes)?.mask ?: 0)
            // A BrickColorV writes its number. Anything else goes through asInt, and a result of 0
            // is replaced by 194, so null writes 194.
            11 -> w.u32Array(IntArray(n) { (vals[it] as? BrickColorV)?.number ?: asInt(vals[it]).let { b -> if (b == 0) 194 else b } })
            12 -> {
                val a = vals.map { (it as? Color3) ?: Color3(0f, 0f, 0f) }
                w.f32Array(FloatArray(n) { a[it].r }); w.f32Array(FloatArray(n) { a[it].g }); w.f32Array(FloatArray(n) { a[it].b })
            }
            13 -> {
                val a = vals.map { (it as? Vector2) ?: Vector2(0f, 0f) }
                w.f32Array(FloatArray(n) { a[it].x }); w.f32Array(FloatArray(n) { a[it].y })
            }
            14 -> {
                val a = vals.map { (it as? Vector3) ?: Vector3.ZERO }
                w.f32Array(FloatArray(n) { a[it].x }); w.f32Array(FloatArray(n) { a[it].y }); w.f32Array(FloatArray(n) { a[it].z })
            }
            16 -> writeCFrames(w, vals.map { (it as? CFrame) ?: CFrame.IDENTITY })
            18 -> w.u32Array(IntArray(n) { asInt(vals[it]) })
            // Lookup is by identity; a non-Instance or an instance outside the save set writes -1.
            19 -> w.refArray(IntArray(n) { ref[vals[it] as? Instance] ?: -1 })
            20 -> for (v in vals) {
                val x = (v as? Vector3int16) ?: Vector3int16(0, 0, 0)
                w.u16(x.x); w.u16(x.y); w.u16(x.z)
            }
            21 -> for (v in vals) {
                val ns = (v as? NumberSequence) ?: (PropType.default(type) as NumberSequence)
                w.i32(ns.keys.size)
                for (k in ns.keys) { w.f32(k.time); w.f32(k.value); w.f32(k.envelope) }
            }
            22 -> for (v in vals) {
                val cs = (v as? ColorSequence) ?: (PropType.default(type) as ColorSequence)
                w.i32(cs.keys.size)
                for (k in cs.keys) { w.f32(k.time); w.f32(k.color.r); w.f32(k.color.g); w.f32(k.color.b); w.f32(k.envelope) }
            }
            23 -> for (v in vals) {
                val x = (v as? NumberRange) ?: NumberRange(0f, 0f)
                w.f32(x.min); w.f32(x.max)
            }
            24 -> {
                val a = vals.map { (it as? Rect) ?: Rect(0f, 0f, 0f, 0f) }
                w.f32Array(FloatArray(n) { a[it].minX }); w.f32Array(FloatArray(n) { a[it].minY })
                w.f32Array(FloatArray(n) { a[it].maxX }); w.f32Array(FloatArray(n) { a[it].maxY })
            }
            25 -> for (v in vals) {
                val p = (v as? PhysicalProps) ?: PhysicalProps(0)
                w.u8(p.flags)
                // Bit 1 gates the five floats, and bit 2 adds acoustic only when bit 1 is also
                // set. Example: flags 2 alone writes just the flag byte.
                if (p.flags and 1 != 0) {
                    w.f32(p.density); w.f32(p.friction); w.f32(p.elasticity)
                    w.f32(p.frictionWeight); w.f32(p.elasticityWeight)
                    if (p.flags and 2 != 0) w.f32(p.acoustic)
                }
            }
            26 -> {
                // Written as all R bytes, then all G bytes, then all B bytes.
                val a = vals.map { (it as? Color3) ?: Color3(0f, 0f, 0f) }
                // The channel is clamped to 0..1 and then rounded half up. Example: 0.5 gives 0.5
                // * 255 + 0.5 = 128, stored as byte 0x80.
                w.bytes(ByteArray(n) { a[it].r.coerceIn(0f, 1f).let { c -> (c * 255f + 0.5f).toInt().toByte() } })
                w.bytes(ByteArray(n) { a[it].g.coerceIn(0f, 1f).let { c -> (c * 255f + 0.5f).toInt().toByte() } })
                w.bytes(ByteArray(n) { a[it].b.coerceIn(0f, 1f).let { c -> (c * 255f + 0.5f).toInt().toByte() } })
            }
            27 -> w.i64Array(LongArray(n) { (vals[it] as? Number)?.toLong() ?: 0L })
            28 -> w.u32Array(IntArray(n) {
                val s = vals[it] as? SharedStr
                // Uses the same Base64 key as the pool built in write. A missing SharedStr writes
                // index 0.
                if (s == null) 0 else pool[Base64.getEncoder().encodeToString(s.bytes)]?.first ?: 0
            })
            30 -> {
                val a = vals.map { (it as? OptionalCFrame) ?: OptionalCFrame(null) }
                // The 16 and 2 written here are the CFrame and bool type codes of this when.
                // Absent CFrames are written as identity with a presence byte of 0.
                w.u8(16)
                writeCFrames(w, a.map { it.cframe ?: CFrame.IDENTITY })
                w.u8(2)
                for (x in a) w.u8(if (x.cframe != null) 1 else 0)
            }
            31 -> {
                val data = ByteArray(n * 16)
                // Null ids leave their 16 bytes as zero. copyInto takes exactly bytes 0 to 15 of
                // each id.
                vals.forEachIndexed { i, o -> val u = o as? UniqueId; u?.bytes?.copyInto(data, i * 16, 0, 16) }
                w.interleaved(data, n, 16)
            }
            32 -> for (v in vals) {
                val f = (v as? FontValue) ?: (PropType.default(type) as FontValue)
                w.string(f.family); w.u16(f.weight); w.u8(f.style); w.string(f.cachedFaceId)
            }
            // Bytes are written most significant first. Example: 0x0102 gives 0, 0, 0, 0, 0, 0, 1, 2.
            33 -> w.u64Array(LongArray(n) { (vals[it] as? SecurityCaps)?.value ?: 0L })
            34 -> {
                // Source types: 0 none, 1 uri, 2 object reference. Plain strings become uri
                // content, empty strings none; an object reference without object is written as 0.
                val contents = vals.map { o ->
                    (o as? ContentValue) ?: when (o) {
                        is String -> if (o.isEmpty()) ContentValue(0) else ContentValue(1, o)
                        else -> ContentValue(0)
                    }
                }
                w.i32Array(IntArray(n) { i ->
                    val c = contents[i]
                    // Writing 0 here matches the filter for models below, so the number of type 2
                    // entries equals the count written for models.
                    if (c.sourceType == 2 && c.obj == null) 0
                    else c.sourceType
                })
                // URIs follow in column order, one per value with source type 1.
                val uris = contents.filter { it.sourceType == 1 }
                w.i32(uris.size)
                for (u in uris) w.string(u.uri)
                val models = contents.filter { it.sourceType == 2 && it.obj != null }
                w.i32(models.size)
                w.refArray(IntArray(models.size) { ref[models[it].obj!!] ?: -1 })
                // The column ends with a final zero count.
                w.i32(0)
            }
            else -> for (v in vals) w.string(v?.toString() ?: "")
        }
    }
}
