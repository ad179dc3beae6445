/*
 * A SharedString property value: bytes kept once per file in the shared-string pool, compared by content.
 */
package com.obrirel.mobilestudiotest.model

class SharedStr(val bytes: ByteArray) {
    override fun equals(other: Any?) = other is SharedStr && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = "<shared ${bytes.size} bytes>"
}
