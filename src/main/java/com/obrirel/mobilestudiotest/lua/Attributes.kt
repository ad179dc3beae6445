/*
 * Reads a little-endian record stream: a 32-bit entry count, then for each entry a length-prefixed
 * UTF-8 key, a one-byte type tag and a tag-specific payload. Each payload becomes a model value
 * stored in the instance's attribute map. A weak set remembers which instances were already
 * processed, so load can be called repeatedly and only the first call does any work.
 */
package com.obrirel.mobilestudiotest.lua

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap

/* Decodes the binary blob stored in `AttributesSerialize` into the instance's attributes,
 * once per instance. */

internal object Attributes {
    /**
     * Weak keys let processed instances be garbage-collected; an instance is marked before
     * decoding, so a blob that fails to parse is not retried.
     */
    private val loaded = Collections.newSetFromMap(WeakHashMap<Instance, Boolean>())

    // each instance is decoded only once; attributes already present on it are not overwritten
    fun load(i: Instance) {
        if (!loaded.add(i)) return
        val raw = i.get("AttributesSerialize")
        val bytes: ByteArray = when (raw) {
            is BinaryString -> raw.bytes
            is String -> raw.toByteArray(Charsets.ISO_8859_1)
            else -> return
        }
        // Fewer than four bytes cannot hold the entry count, so nothing is read.
        if (bytes.size < 4) return
        try {
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            fun str(): String {
                val n = bb.int
                // A negative or oversized length is raised as an underflow, so the catch below
                // logs it instead of allocating a huge array.
                if (n < 0 || n > bb.remaining()) throw BufferUnderflowException()
                val b = ByteArray(n); bb.get(b); return String(b, Charsets.UTF_8)
            }
            val count = bb.int
            repeat(count) {
                val key = str()
                val value: Any? = when (bb.get().toInt() and 0xFF) {
                    0x02 -> str()
                    0x03 -> bb.get().toInt() != 0
                    0x05 -> bb.float
                    0x06 -> bb.double
                    0x09 -> UDim(bb.float, bb.int)
                    0x0A -> UDim2(bb.float, bb.int, bb.float, bb.int)
                    0x0E -> BrickColorV(bb.int)
                    0x0F -> Color3(bb.float, bb.float, bb.float)
                    0x10 -> Vector2(bb.float, bb.float)
                    0x11 -> Vector3(bb.float, bb.float, bb.float)
                    0x1B -> NumberRange(bb.float, bb.float)
                    0x1C -> Rect(bb.float, bb.float, bb.float, bb.float)
                    else -> return   // unsupported type: stop reading the rest
                }
                // Keys already present keep their value, and so do duplicates within the same
                // blob, where the first occurrence wins.
                if (!i.attributes.containsKey(key)) i.attributes[key] = value
            }
        } catch (e: Exception) {
            OutputLog.warn("Could not read attributes of ${i.fullName()}")
        }
    }
}
