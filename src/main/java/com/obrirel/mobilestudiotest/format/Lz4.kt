/*
 * Decodes one raw LZ4 block into a buffer of exactly dstLen bytes. Each sequence has a token byte:
 * its high nibble is the literal count and its low nibble is the match length minus 4. A nibble of
 * 15 is extended by following bytes until one is not 255. Literals are copied from the input, then
 * a match copies earlier output from a 2-byte little-endian back-offset. Every count is checked
 * against the remaining input and output, and any breach throws RbxFormatException.
 */
package com.obrirel.mobilestudiotest.format

/** Raw LZ4 block decompressor. */
object Lz4 {

    @Throws(RbxFormatException::class)
    fun decompress(src: ByteArray, off: Int, len: Int, dstLen: Int): ByteArray {
        // Comparing off with src.size - len avoids computing off + len, which could overflow Int.
        if (dstLen < 0 || off < 0 || len < 0 || off > src.size - len) {
            throw RbxFormatException("Corrupt LZ4 data")
        }
        val dst = ByteArray(dstLen)
        var s = off
        val end = off + len
        var d = 0
        while (s < end) {
            val token = src[s++].toInt() and 0xFF

            var litLen = token ushr 4
            if (litLen == 15) {
                while (true) {
                    if (s >= end) throw RbxFormatException("Corrupt LZ4 data")
                    val b = src[s++].toInt() and 0xFF
                    litLen += b
                    // Checking the running total inside the loop stops a long run of 255 bytes
                    // from overflowing litLen.
                    if (litLen > end - s) throw RbxFormatException("Corrupt LZ4 data")
                    if (b != 255) break
                }
            }
            if (litLen > end - s || litLen > dstLen - d) throw RbxFormatException("Corrupt LZ4 data")
            System.arraycopy(src, s, dst, d, litLen)
            s += litLen
            d += litLen
            // The last sequence carries only literals, so input that ends right after them
            // finishes the block.
            if (s >= end) break

            if (end - s < 2) throw RbxFormatException("Corrupt LZ4 data")
            val offset = (src[s].toInt() and 0xFF) or ((src[s + 1].toInt() and 0xFF) shl 8)
            s += 2
            var matchLen = token and 0x0F
            if (matchLen == 15) {
                while (true) {
                    if (s >= end) throw RbxFormatException("Corrupt LZ4 data")
                    val b = src[s++].toInt() and 0xFF
                    matchLen += b
                    if (matchLen > dstLen - d) throw RbxFormatException("Corrupt LZ4 data")
                    if (b != 255) break
                }
            }
            // Example: nibble 15 with extension bytes 255 and 10 gives 15 + 255 + 10 + 4 = 284
            // bytes.
            matchLen += 4

            var m = d - offset
            if (offset == 0 || m < 0 || matchLen > dstLen - d) throw RbxFormatException("Corrupt LZ4 data")
            // The copy runs byte by byte so a match may overlap its own output; offset 1 with
            // length 5 repeats the last byte five times.
            repeat(matchLen) {
                dst[d++] = dst[m++]
            }
        }
        // Data that ends short of the stated size would otherwise leave zeros at the end.
        if (d != dstLen) throw RbxFormatException("Corrupt LZ4 data")
        return dst
    }
}
