/*
 * Reads a place or model file. Gzipped input is unpacked first, then the header is sniffed for the
 * binary or XML form and passed to the matching reader. The resulting document is normalized in
 * place before it is returned. isPlace tells a place from a model by looking for a Workspace root.
 */
package com.obrirel.mobilestudiotest.format

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

object RbxFile {

    /**
     * Input must also be longer than 14 bytes, so a short buffer is never treated as binary.
     */
    fun isBinary(b: ByteArray): Boolean = b.size > 14 && String(b, 0, 8, Charsets.ISO_8859_1) == "<roblox!"

    fun isXml(b: ByteArray): Boolean {
        // ISO_8859_1 maps each byte to one char, so a UTF-8 byte order mark shows up as ï»¿ and is
        // trimmed; only the first 200 bytes are examined.
        val head = String(b, 0, minOf(b.size, 200), Charsets.ISO_8859_1)
            .trimStart('\uFEFF', ' ', '\n', '\r', '\t', 'ï', '»', '¿')
        // A binary file starts with "<roblox!" too.
        return !isBinary(b) && (head.startsWith("<roblox") || head.startsWith("<?xml"))
    }

    /** Accepts gzipped input. */
    fun unwrap(b: ByteArray): ByteArray {
        // 0x1f 0x8b is the gzip magic; the whole stream is decompressed into memory.
        if (b.size > 2 && b[0] == 0x1f.toByte() && b[1] == 0x8b.toByte()) {
            return GZIPInputStream(ByteArrayInputStream(b)).use { it.readBytes() }
        }
        return b
    }

    fun read(b0: ByteArray): RbxDocument {
        val b = unwrap(b0)
        val doc = when {
            isBinary(b) -> RbxBinaryReader(b).read()
            isXml(b) -> RbxXmlReader.read(b)
            else -> throw RbxFormatException("Not a Roblox place or model file")
        }
        normalize(doc)
        return doc
    }

    private fun normalize(doc: RbxDocument) {
        for (r in doc.roots) {
            // Only top-level roots are checked, not their descendants.
            if (r.className == "MaterialService") {
                val plain = r.props["Use2022Materials"]
                // Move a boolean Use2022Materials over to Use2022MaterialsXml
                if ("Use2022Materials" in r.props) {
                    r.props.remove("Use2022Materials")
                    r.propTypes.remove("Use2022Materials")
                    // An existing Use2022MaterialsXml value is kept, and a non-boolean old value
                    // is dropped, but the old key is removed in every case.
                    if ("Use2022MaterialsXml" !in r.props && plain is Boolean) {
                        r.props["Use2022MaterialsXml"] = plain
                        r.propTypes["Use2022MaterialsXml"] = 2
                    }
                }
            }
        }
    }

    fun isPlace(doc: RbxDocument): Boolean = doc.roots.any { it.className == "Workspace" }
}
