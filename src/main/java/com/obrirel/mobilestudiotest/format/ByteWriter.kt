/*
 * The binary place writer's byte helper: little-endian scalars, length-prefixed strings and the interleaved,
 * transformed arrays of the file format. Each array writer is undone exactly by the ByteReader method of the same name.
 */
package com.obrirel.mobilestudiotest.format

import java.io.ByteArrayOutputStream

class ByteWriter {
    private val out = ByteArrayOutputStream()

    fun bytes(b: ByteArray) { out.write(b) }
    fun u8(v: Int) { out.write(v and 0xFF) }
    fun u16(v: Int) { u8(v); u8(v shr 8) }
    fun i32(v: Int) { for (b in 0 until 4) u8(v shr (8 * b)) }
    fun f32(v: Float) = i32(v.toRawBits())
    fun f64(v: Double) { val l = v.toRawBits(); i32(l.toInt()); i32((l ushr 32).toInt()) }

    /** A u32 length, then the bytes. */
    fun string(b: ByteArray) { i32(b.size); bytes(b) }
    fun string(s: String) = string(s.toByteArray(Charsets.UTF_8))

    /** [data] holds [n] values of [width] bytes, most significant first; they are written as byte planes. */
    fun interleaved(data: ByteArray, n: Int, width: Int) {
        val planes = ByteArray(n * width)
        for (i in 0 until n) for (b in 0 until width) planes[b * n + i] = data[i * width + b]
        bytes(planes)
    }

    fun u32Array(a: IntArray) {
        val f = ByteArray(a.size * 4)
        for (i in a.indices) for (b in 0 until 4) f[i * 4 + b] = (a[i] ushr (24 - 8 * b)).toByte()
        interleaved(f, a.size, 4)
    }

    fun i32Array(a: IntArray) = u32Array(IntArray(a.size) { (a[it] shl 1) xor (a[it] shr 31) })

    fun f32Array(a: FloatArray) = u32Array(IntArray(a.size) { Integer.rotateLeft(a[it].toRawBits(), 1) })

    fun u64Array(a: LongArray) {
        val f = ByteArray(a.size * 8)
        for (i in a.indices) for (b in 0 until 8) f[i * 8 + b] = (a[i] ushr (56 - 8 * b)).toByte()
        interleaved(f, a.size, 8)
    }

    fun i64Array(a: LongArray) = u64Array(LongArray(a.size) { (a[it] shl 1) xor (a[it] shr 63) })

    fun refArray(a: IntArray) = i32Array(IntArray(a.size) { if (it == 0) a[0] else a[it] - a[it - 1] })

    fun toByteArray(): ByteArray = out.toByteArray()
}
