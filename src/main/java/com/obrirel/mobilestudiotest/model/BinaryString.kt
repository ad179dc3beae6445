/*
 * Wraps bytes so equality and hashing follow content, not array identity, and toString shows only
 * the byte count.
 */
package com.obrirel.mobilestudiotest.model

/** Binary string value compared by content. */
class BinaryString(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is BinaryString && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = "<binary ${bytes.size} bytes>"
}
