/*
 * Helpers for the binary reader: one decodes string property bytes, falling back to raw bytes when
 * they are not valid UTF-8, and one turns a rotation id into an axis-aligned CFrame.
 */
package com.obrirel.mobilestudiotest.format

import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Vector3

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

private val NORMALS = arrayOf(
    Vector3.X, Vector3.Y, Vector3.Z,
    -Vector3.X, -Vector3.Y, -Vector3.Z,
)

internal fun bytesToStringValue(b: ByteArray): Any {
    return try {
        // REPORT makes invalid bytes throw instead of becoming replacement characters, so non-text
        // data is kept intact as a BinaryString.
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        dec.decode(ByteBuffer.wrap(b)).toString()
    } catch (e: CharacterCodingException) {
        BinaryString(b)
    }
}

/** Axis-aligned rotation from a 1-based id that picks two of the six axis directions. */
internal fun rotationFromId(id: Int): CFrame {
    // Example: id 2 gives v = 1, so r = X, u = Y and the third column is X × Y; ids outside 1..36
    // overrun NORMALS.
    val v = id - 1
    val r = NORMALS[v / 6]
    val u = NORMALS[v % 6]
    return CFrame.fromColumns(Vector3.ZERO, r, u, r.cross(u))
}
