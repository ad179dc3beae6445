/*
 * A UniqueId property value: 16 bytes, compared by content, shown as hex.
 */
package com.obrirel.mobilestudiotest.model

class UniqueId(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is UniqueId && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = bytes.joinToString("") { "%02x".format(it) }
}
