/*
 * The binary place reader's byte helper: little-endian scalars, length-prefixed strings, and the file format's
 * interleaved arrays (byte planes, most significant byte first) with their integer, float and referent transforms.
 * Each array reader is the exact inverse of the ByteWriter method of the same name; reading past the end throws
 * RbxFormatException.
 */
package com.obrirel.mobilestudiotest.format

class ByteReader(private val data: ByteArray) {
    var pos = 0

    fun remaining(): Int = data.size - pos

    private fun need(n: Int) {
        if (n < 0 || n > remaining()) throw RbxFormatException("Unexpected end of data at $pos (need $n bytes)")
    }

    fun u8(): Int { need(1); return data[pos++].toInt() and 0xFF }
    fun u16(): Int { need(2); return (data[pos++].toInt() and 0xFF) or ((data[pos++].toInt() and 0xFF) shl 8) }
    fun i32(): Int { need(4); var v = 0; for (b in 0 until 4) v = v or ((data[pos++].toInt() and 0xFF) shl (8 * b)); return v }
    fun f32(): Float = Float.fromBits(i32())
    fun f64(): Double { val lo = i32().toLong() and 0xFFFFFFFFL; return Double.fromBits(lo or (i32().toLong() shl 32)) }

    /** The next [n] bytes; also used to skip them. */
    fun bytes(n: Int): ByteArray { need(n); return data.copyOfRange(pos, pos + n).also { pos += n } }

    /** A u32 length, then that many bytes. */
    fun stringBytes(): ByteArray = bytes(i32())
    fun string(): String = String(stringBytes(), Charsets.UTF_8)

    /**
     * [n] values of [width] bytes stored as byte planes (byte 0 of every value, then byte 1, …), returned flat with
     * value i at [i*width, (i+1)*width), most significant byte first.
     */
    fun interleaved(n: Int, width: Int): ByteArray {
        val planes = bytes(n * width)
        val out = ByteArray(n * width)
        for (i in 0 until n) for (b in 0 until width) out[i * width + b] = planes[b * n + i]
        return out
    }

    /** Big-endian words of the interleaved planes, untransformed. */
    fun u32Array(n: Int): IntArray {
        val f = interleaved(n, 4)
        return IntArray(n) { i -> var v = 0; for (b in 0 until 4) v = (v shl 8) or (f[i * 4 + b].toInt() and 0xFF); v }
    }

    /** Zigzag-coded ints: 0, -1, 1, -2 … are stored as 0, 1, 2, 3 …. */
    fun i32Array(n: Int): IntArray = u32Array(n).also { a -> for (i in a.indices) a[i] = (a[i] ushr 1) xor -(a[i] and 1) }

    /** Floats whose bits are rotated left by one, so the sign is the lowest bit. */
    fun f32Array(n: Int): FloatArray = u32Array(n).let { a -> FloatArray(n) { Float.fromBits(Integer.rotateRight(a[it], 1)) } }

    /** Big-endian 64-bit words of the interleaved planes, untransformed: bytes 00 … 00 01 02 give 0x0102. */
    fun u64Array(n: Int): LongArray {
        val f = interleaved(n, 8)
        return LongArray(n) { i -> var v = 0L; for (b in 0 until 8) v = (v shl 8) or (f[i * 8 + b].toLong() and 0xFF); v }
    }

    /** Zigzag-coded longs, as [i32Array]. */
    fun i64Array(n: Int): LongArray = u64Array(n).also { a -> for (i in a.indices) a[i] = (a[i] ushr 1) xor -(a[i] and 1) }

    /** Referents: zigzag ints, each stored as the difference from the one before. */
    fun refArray(n: Int): IntArray = i32Array(n).also { a -> for (i in 1 until n) a[i] += a[i - 1] }
}
