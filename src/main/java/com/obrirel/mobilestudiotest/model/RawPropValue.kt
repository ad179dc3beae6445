/*
 * Keeps a value of an unsupported kind as raw bytes; toString shows its type code in lowercase
 * hex, so type 255 shows as 0xff.
 */
package com.obrirel.mobilestudiotest.model

/** A property value of an unsupported DataType, carried opaquely as raw
 *  bytes in [payload] together with its [index] and [count]. */
class RawPropValue(val type: Int, val payload: ByteArray, val index: Int, val count: Int) {
    override fun toString(): String = "<unsupported type 0x${Integer.toHexString(type)}>"
}
