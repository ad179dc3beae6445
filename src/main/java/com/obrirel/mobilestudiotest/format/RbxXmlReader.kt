/*
 * Decodes an XML place or model (`.rbxlx` / `.rbxmx`) into an `RbxDocument` with Android's pull parser. Items
 * become instances with their children, `<Meta>` entries the meta, and each property element the value the binary
 * reader gives for that property, with the binary type id in propTypes so RbxBinaryWriter can save it. Ref, Content
 * object and SharedString values are bound once the whole file is read, since their targets (later items, the
 * `<SharedStrings>` table at the end) may come after them. A property that cannot be read is skipped with a warning;
 * XML that does not parse throws RbxFormatException.
 */
package com.obrirel.mobilestudiotest.format

import android.util.Xml
import com.obrirel.mobilestudiotest.model.Axes
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.ClassDb
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Faces
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberKey
import com.obrirel.mobilestudiotest.model.NumberRange
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.OptionalCFrame
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.Ray
import com.obrirel.mobilestudiotest.model.Rect
import com.obrirel.mobilestudiotest.model.SecurityCaps
import com.obrirel.mobilestudiotest.model.SharedStr
import com.obrirel.mobilestudiotest.model.UDim
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.UniqueId
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.model.Vector3int16
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.util.Base64

/** Decodes an XML `.rbxlx` / `.rbxmx` into an [RbxDocument]. */
object RbxXmlReader {

    fun read(bytes: ByteArray): RbxDocument {
        val p = Xml.newPullParser()
        return try {
            p.setInput(ByteArrayInputStream(bytes), null)
            Session(p).read()
        } catch (e: RbxFormatException) {
            throw e
        } catch (e: Exception) {
            // The parser's own errors, and bad base64 in the shared-string table.
            throw RbxFormatException("Malformed XML: ${e.message}")
        }
    }

    /** One property element's subtree: its text and its child elements by tag (a repeated tag keeps the last). */
    private class Node {
        var text = ""
        val kids = HashMap<String, Node>()
        operator fun get(tag: String): Node = kids[tag] ?: throw RbxFormatException("missing <$tag>")
        fun f(tag: String): Float = num(this[tag].text)
        fun i(tag: String): Int = this[tag].text.trim().toInt()
    }

    /** Reads XML floats, which spell the specials INF, -INF and NAN. */
    private fun num(s: String): Float = when (val t = s.trim()) {
        "INF" -> Float.POSITIVE_INFINITY
        "-INF" -> Float.NEGATIVE_INFINITY
        "NAN" -> Float.NaN
        else -> t.toFloat()
    }

    private fun v3(n: Node) = Vector3(n.f("X"), n.f("Y"), n.f("Z"))

    private fun cframe(n: Node) = CFrame(n.f("X"), n.f("Y"), n.f("Z"),
        n.f("R00"), n.f("R01"), n.f("R02"), n.f("R10"), n.f("R11"), n.f("R12"), n.f("R20"), n.f("R21"), n.f("R22"))

    /** Base64 as Roblox writes it, possibly wrapped over several lines. */
    private fun b64(s: String): ByteArray = Base64.getMimeDecoder().decode(s.trim())

    private class Session(val p: XmlPullParser) {
        val roots = ArrayList<Instance>()
        val meta = LinkedHashMap<String, String>()
        val warnings = ArrayList<String>()
        val byRef = HashMap<String, Instance>()
        /** Shared-string payloads by their md5 key. */
        val shared = HashMap<String, ByteArray>()
        /** Values bound after the whole file is read (Refs, Content objects, SharedStrings). */
        val later = ArrayList<() -> Unit>()
        var count = 0

        fun attr(n: String): String = p.getAttributeValue(null, n) ?: ""

        fun read(): RbxDocument {
            while (true) when (p.next()) {
                XmlPullParser.START_TAG -> when {
                    p.depth == 1 -> if (p.name != "roblox") throw RbxFormatException("Not a Roblox XML file")
                    p.name == "Item" -> roots.add(item().also { it.isService = ClassDb.isServiceName(it.className) })
                    p.name == "Meta" -> meta[attr("name")] = p.nextText()
                    p.name == "SharedString" -> shared[attr("md5")] = b64(p.nextText())
                    p.name != "SharedStrings" -> node()   // External and anything unknown
                }
                XmlPullParser.END_DOCUMENT -> break
            }
            for (bind in later) bind()
            return RbxDocument(roots, meta, warnings)
        }

        /** Reads the `<Item>` the parser stands on, with its properties and child items. */
        fun item(): Instance {
            val inst = Instance(attr("class"))
            inst.loadedRef = count++
            p.getAttributeValue(null, "referent")?.let { byRef[it] = inst }
            while (p.nextTag() != XmlPullParser.END_TAG) when (p.name) {
                "Properties" -> while (p.nextTag() != XmlPullParser.END_TAG) property(inst)
                "Item" -> item().attachRaw(inst)
                else -> node()
            }
            return inst
        }

        /** Reads the element the parser stands on, up to its end tag. */
        fun node(): Node {
            val n = Node()
            while (true) when (p.next()) {
                XmlPullParser.START_TAG -> { val tag = p.name; n.kids[tag] = node() }
                XmlPullParser.TEXT -> n.text += p.text
                XmlPullParser.END_TAG -> return n
                XmlPullParser.END_DOCUMENT -> throw RbxFormatException("Unexpected end of XML")
            }
        }

        fun property(inst: Instance) {
            val tag = p.name
            val name = attr("name")
            val n = node()
            try {
                val (type, v) = value(tag, n, inst, name)
                    ?: run { warnings.add("Skipped ${inst.className}.$name (unknown type $tag)"); return }
                inst.props[name] = v
                inst.propTypes[name] = type
            } catch (e: RuntimeException) {
                warnings.add("Skipped ${inst.className}.$name: ${e.message}")
            }
        }

        /** The type code and value of one property element; null for an unknown type. */
        fun value(tag: String, n: Node, inst: Instance, name: String): Pair<Int, Any?>? {
            val s = n.text
            return when (tag) {
                "string", "ProtectedString" -> PropType.STRING to s
                // The binary format keeps these as strings, made BinaryString when not UTF-8.
                "BinaryString" -> PropType.STRING to bytesToStringValue(b64(s))
                "bool" -> PropType.BOOL to (s.trim() == "true")
                "int" -> PropType.INT to s.trim().toInt()
                "int64" -> PropType.INT64 to s.trim().toLong()
                "float" -> PropType.FLOAT to num(s)
                "double" -> PropType.DOUBLE to s.trim().let { it.toDoubleOrNull() ?: num(it).toDouble() }
                "token" -> PropType.ENUM to EnumValue(s.trim().toLong().toInt())
                "BrickColor" -> PropType.BRICKCOLOR to BrickColorV(s.trim().toInt())
                "Vector2" -> PropType.VECTOR2 to Vector2(n.f("X"), n.f("Y"))
                "Vector3" -> PropType.VECTOR3 to v3(n)
                "Vector3int16" -> PropType.VECTOR3INT16 to Vector3int16(n.i("X"), n.i("Y"), n.i("Z"))
                "Ray" -> PropType.RAY to Ray(v3(n["origin"]), v3(n["direction"]))
                "CoordinateFrame" -> PropType.CFRAME to cframe(n)
                "OptionalCoordinateFrame" -> PropType.OPTCFRAME to OptionalCFrame(n.kids["CFrame"]?.let(::cframe))
                // Very old files pack a Color3 into one number like Color3uint8.
                "Color3" -> PropType.COLOR3 to if ("R" in n.kids) Color3(n.f("R"), n.f("G"), n.f("B")) else Color3.fromArgb(s.trim().toLong().toInt())
                "Color3uint8" -> PropType.COLOR3U8 to Color3.fromArgb(s.trim().toLong().toInt())
                "UDim" -> PropType.UDIM to UDim(n.f("S"), n.i("O"))
                "UDim2" -> PropType.UDIM2 to UDim2(n.f("XS"), n.i("XO"), n.f("YS"), n.i("YO"))
                "Rect2D" -> PropType.RECT to Rect(n["min"].f("X"), n["min"].f("Y"), n["max"].f("X"), n["max"].f("Y"))
                "NumberRange" -> floats(s).let { PropType.NUMBERRANGE to NumberRange(it[0], it[1]) }
                "NumberSequence" -> PropType.NUMBERSEQ to NumberSequence(floats(s).chunked(3) { NumberKey(it[0], it[1], it[2]) })
                "ColorSequence" -> PropType.COLORSEQ to
                    ColorSequence(floats(s).chunked(5) { ColorKey(it[0], Color3(it[1], it[2], it[3]), it[4]) })
                "PhysicalProperties" -> PropType.PHYSPROPS to physical(n)
                "Font" -> PropType.FONT to FontValue(n["Family"]["url"].text, n.i("Weight"),
                    if (n.kids["Style"]?.text?.trim() == "Italic") 1 else 0, n.kids["CachedFaceId"]?.kids?.get("url")?.text ?: "")
                "Faces" -> PropType.FACES to Faces(n.i("faces"))
                "Axes" -> PropType.AXES to Axes(n.i("axes"))
                "UniqueId" -> PropType.UNIQUEID to s.trim().let { h -> UniqueId(ByteArray(16) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }) }
                "SecurityCapabilities" -> PropType.SECCAPS to SecurityCaps(s.trim().toULong().toLong())
                "Ref" -> { val r = s.trim(); later += { inst.props[name] = byRef[r] }; PropType.REF to null }
                "SharedString" -> {
                    val key = s.trim()
                    later += {
                        // Like the binary reader, a missing entry gives an empty payload.
                        inst.props[name] = SharedStr(shared[key] ?: ByteArray(0).also { warnings.add("Missing shared string $key") })
                    }
                    PropType.SHAREDSTRING to SharedStr(ByteArray(0))
                }
                // Legacy content (<url>/<null>) is a string in the binary format; the newer Content type (<uri>/<Ref>) is a
                // ContentValue.
                "Content", "ContentId" -> when {
                    "url" in n.kids -> PropType.STRING to n["url"].text
                    "uri" in n.kids -> PropType.CONTENT to ContentValue(1, n["uri"].text)
                    "Ref" in n.kids -> {
                        val r = n["Ref"].text.trim()
                        later += { inst.props[name] = ContentValue(2, "", byRef[r]) }
                        PropType.CONTENT to ContentValue(0)
                    }
                    tag == "Content" -> PropType.STRING to ""
                    else -> PropType.CONTENT to ContentValue(0)
                }
                else -> null
            }
        }

        fun floats(s: String): List<Float> = s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map(::num)

        /** Flags as the binary format has them: bit 0 custom, bit 1 an acoustic absorption follows. */
        fun physical(n: Node): PhysicalProps {
            if (n.kids["CustomPhysics"]?.text?.trim() != "true") return PhysicalProps(0)
            val acoustic = n.kids["AcousticAbsorption"]
            return PhysicalProps(if (acoustic != null) 3 else 1, n.f("Density"), n.f("Friction"), n.f("Elasticity"),
                n.f("FrictionWeight"), n.f("ElasticityWeight"), acoustic?.let { num(it.text) } ?: 1f)
        }
    }
}
