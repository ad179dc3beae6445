/*
 * Opening place and model files through RbxFile.read and saving them with RbxBinaryWriter: a binary place reads back
 * as it was written (plain, gzipped, with zstd and LZ4 chunks), unknown property types pass through, XML places and
 * models open with the values the binary path gives, and bytes that are no place fail with RbxFormatException.
 * Robolectric because the XML reader uses Android's pull parser.
 */
package com.obrirel.mobilestudiotest.format

import com.github.luben.zstd.Zstd
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorKey
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.ContentValue
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PhysicalProps
import com.obrirel.mobilestudiotest.model.PropType
import com.obrirel.mobilestudiotest.model.RawPropValue
import com.obrirel.mobilestudiotest.model.SharedStr
import com.obrirel.mobilestudiotest.model.UDim2
import com.obrirel.mobilestudiotest.model.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Each test builds its input in memory and reads it through RbxFile.read. The same call takes
 * plain binary, gzipped binary and XML bytes. tree() decides what counts as "the same place".
 */
@RunWith(RobolectricTestRunner::class)
class RbxFileTest {
    /**
     * This multi-line Lua text is Script.Source in place() and also sits inside CDATA in rbxlx.
     * Both formats must keep its newline characters for the two trees to compare equal.
     */
    private val source = "local floor = workspace.Stuff.Floor\nprint(floor.Name)\n"
    /**
     * Bytes outside plain text (0, -1 and 1) surround ASCII text, so the shared string has to
     * survive as raw bytes. xmlPlaceOpensLikeTheSamePlaceInBinary expects the XML SharedStrings
     * entry to read back as these same bytes.
     */
    private val mesh = byteArrayOf(0, -1) + "convex hull".toByteArray() + byteArrayOf(1)

    /**
     * Sets a value and its type code together, so props and propTypes stay in step key for key.
     * The type defaults to whatever PropType.infer gives for the value. Returning the receiver
     * lets the calls chain.
     */
    private fun Instance.put(name: String, v: Any?, type: Int = PropType.infer(v)): Instance {
        props[name] = v; propTypes[name] = type; return this
    }

    /**
     * Floor and Wheel differ only in Name and CFrame. Color3uint8 passes its type code explicitly
     * instead of the inferred one. partXml lists the same property names and values, including the
     * lowercase "size".
     */
    private fun part(name: String, cf: CFrame) = Instance("Part").put("Name", name).put("CFrame", cf)
        .put("size", Vector3(4f, 1f, 2f)).put("Color3uint8", Color3.fromRGB(99, 105, 98), PropType.COLOR3U8)
        .put("Material", EnumValue(256)).put("Anchored", true)

    /** Workspace > Folder Stuff > (Part Floor, Model Car > Part Wheel, UnionOperation Arch), Script Main. */
    private fun place(): List<Instance> {
        // The null CurrentCamera keeps an empty reference property in the place, matching the
        // XML's Ref with text null.
        val ws = Instance("Workspace").put("Name", "Workspace").put("CurrentCamera", null)
        // The service flag is part of what tree() compares, so it must survive both formats; the
        // XML model test expects false for an ordinary root.
        ws.isService = true
        // attachRaw is called after put, so the parent already holds its Name when the child is
        // attached.
        val stuff = Instance("Folder").put("Name", "Stuff").also { it.attachRaw(ws) }
        part("Floor", CFrame(0f, -0.5f, 0f)).attachRaw(stuff)
        val car = Instance("Model").put("Name", "Car").also { it.attachRaw(stuff) }
        // Rotation rows (0,-1,0), (1,0,0), (0,0,1) are a quarter turn about Z. This gives the
        // twelve-number constructor and the XML R00..R22 elements a non-identity rotation to agree
        // on.
        val wheel = part("Wheel", CFrame(1f, 2f, 3f, 0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)).also { it.attachRaw(car) }
        // A reference to an instance in the same tree. tree() compares it by full path, and the
        // XML gives it as a Ref holding Wheel's referent RBX0E.
        car.put("PrimaryPart", wheel)
        // PhysicalConfigData goes through the shared-string path. In the XML the property's text
        // equals the md5 attribute of its SharedStrings entry.
        Instance("UnionOperation").put("Name", "Arch").put("PhysicalConfigData", SharedStr(mesh)).attachRaw(stuff)
        Instance("Script").put("Name", "Main").put("Source", source).attachRaw(ws)
        return listOf(ws)
    }

    /** Class, service flag, values (references by path), types and children, compared as a whole. */
    private fun tree(i: Instance): List<Any?> = listOf(i.className, i.isService,
        i.props.mapValues { (_, v) ->
            when (v) {
                is Instance -> "-> " + v.fullName()
                is ContentValue -> listOf(v.copy(obj = null), v.obj?.fullName())
                else -> v
            }
        },
        i.propTypes, i.children.map(::tree))

    /**
     * Compares whole forests root by root, in order.
     */
    private fun trees(roots: List<Instance>) = roots.map(::tree)

    /**
     * use closes the GZIPOutputStream before toByteArray runs, so the gzip trailer is already in
     * the buffer.
     */
    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    /** The binary file's chunks (name, header sizes, body) as the writer stores them, uncompressed. */
    private fun chunks(file: ByteArray): List<Pair<String, ByteArray>> {
        // The first chunk starts right after the 32-byte file header, the same length rebuild
        // copies unchanged.
        val r = ByteReader(file).apply { pos = 32 }
        val out = ArrayList<Pair<String, ByteArray>>()
        // Each chunk header is 16 bytes: a 4-byte name and three int32 fields. The loop stops once
        // fewer than 16 bytes remain, so a shorter tail is never read as a chunk.
        while (r.remaining() >= 16) {
            val name = String(r.bytes(4), Charsets.ISO_8859_1)
            // The fields are packed size, unpacked size and a third field that rebuild later
            // writes as 0. Reading the unpacked size's worth of body only works because the writer
            // stores chunks unpacked.
            r.i32(); val size = r.i32(); r.i32()
            out += name to r.bytes(size)
        }
        return out
    }

    /** Rebuilds a file from [file]'s header and [chunks], each body packed by [pack] (null: stored) and the sizes from [sizes]. */
    private fun rebuild(
        file: ByteArray, chunks: List<Pair<String, ByteArray>>, pack: (ByteArray) -> ByteArray?,
        sizes: (packed: Int, body: Int) -> Pair<Int, Int> = { p, b -> p to b },
    ): ByteArray {
        val w = ByteWriter()
        // The original header bytes are kept as they are; only the chunk sequence after offset 32
        // is replaced.
        w.bytes(file.copyOf(32))
        for ((name, body) in chunks) {
            val packed = pack(body)
            // The default lambda gives packed size 0 for a stored chunk and the true sizes
            // otherwise. The failure cases pass their own lambda to skew one of the two numbers.
            val (c, u) = sizes(packed?.size ?: 0, body.size)
            // ISO-8859-1 turns each character of the name into one byte, matching how chunks()
            // decoded it.
            w.bytes(name.toByteArray(Charsets.ISO_8859_1)); w.i32(c); w.i32(u); w.i32(0)
            // A null from pack means the chunk is stored: packed size 0 and the body written as it
            // is.
            w.bytes(packed ?: body)
        }
        return w.toByteArray()
    }

    /** A raw LZ4 block holding [b] as literals only. */
    private fun lz4(b: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        // Standard LZ4 block token: the high nibble is the literal count up to 15, and 15 means
        // length bytes follow. The low nibble (match length) stays 0, because the block ends after
        // these literals.
        o.write(minOf(b.size, 15) shl 4)
        // Example: 300 literals give token 0xF0, then n = 285, so one 255 byte followed by 30; 15
        // + 255 + 30 = 300. Exactly 15 literals still write a trailing 0, because a nibble of 15
        // always announces extension bytes.
        if (b.size >= 15) { var n = b.size - 15; while (n >= 255) { o.write(255); n -= 255 }; o.write(n) }
        // No match part follows, so the decoder's output is exactly b.
        o.write(b)
        return o.toByteArray()
    }

    @Test
    fun binaryPlaceReadsBackAsWritten() {
        val roots = place()
        // The meta map travels beside the tree and must come back from every read below.
        val file = RbxBinaryWriter.write(roots, mapOf("ExplicitAutoJoints" to "true"))
        // The same file is read plain and wrapped in gzip. Both must give the original tree, the
        // same meta and no warnings.
        for (bytes in listOf(file, gzip(file))) {
            val doc = RbxFile.read(bytes)
            assertEquals(trees(roots), trees(doc.roots))
            assertEquals(mapOf("ExplicitAutoJoints" to "true"), doc.meta)
            assertEquals(listOf<String>(), doc.warnings)
        }
        // The unpacked chunk bodies are repacked with zstd and with LZ4. This reaches the reader's
        // decompression paths, which the writer's own output, stored unpacked, does not.
        val parts = chunks(file)
        assertEquals(trees(roots), trees(RbxFile.read(rebuild(file, parts, Zstd::compress)).roots))
        assertEquals(trees(roots), trees(RbxFile.read(rebuild(file, parts, ::lz4)).roots))
    }

    @Test
    fun unknownPropertyTypePassesThrough() {
        // A binary file to patch, built from the same place() tree the other tests use.
        val file = RbxBinaryWriter.write(place(), emptyMap())
        // Give the Script's Source column a type id the reader does not know.
        val parts = chunks(file).map { (name, body) ->
            val prefix = 4 + 4 + "Source".length
            // As this test reads a PROP body: bytes 4–7 hold the name length, the name starts at
            // byte 8, and the type id follows it at byte 14. The low length byte must be 6, so a
            // longer name that begins with "Source" is not matched.
            if (name == "PROP" && String(body, 8, 6, Charsets.ISO_8859_1) == "Source" && body[4].toInt() == 6) {
                // copyOf leaves the parsed body untouched and changes only the type byte, so the
                // column's value bytes are what the reader must carry along.
                name to body.copyOf().also { it[prefix] = 0x7E }
            } else name to body
        }
        // { null } stores every chunk, so the patched body reaches the reader byte for byte.
        val doc = RbxFile.read(rebuild(file, parts, { null }))
        // The reader keeps the unreadable column as a RawPropValue carrying the unknown id,
        // instead of failing or dropping the property.
        val raw = doc.roots[0].findFirstChild("Main")!!["Source"] as RawPropValue
        assertEquals(0x7E, raw.type)
        // single() also fails if the document has more or fewer than one warning.
        assertTrue(doc.warnings.single().startsWith("Preserved Script.Source"))
        // The raw value is written and read again; the same id and payload show that an unknown
        // type survives a save unchanged.
        val again = RbxFile.read(RbxBinaryWriter.write(doc.roots, doc.meta)).roots[0].findFirstChild("Main")!!["Source"] as RawPropValue
        assertEquals(0x7E, again.type)
        assertTrue(raw.payload.contentEquals(again.payload))
    }

    @Test
    fun bytesOfNeitherFormatAndWrongChunkSizesFail() {
        // Plain text is neither binary nor XML, so the read must raise RbxFormatException instead
        // of returning a document.
        assertThrows(RbxFormatException::class.java) { RbxFile.read("just some text".toByteArray()) }
        val file = RbxBinaryWriter.write(place(), emptyMap())
        val parts = chunks(file)
        // A stored chunk claiming more bytes than the file has, and packed chunks whose sizes disagree with their data.
        val broken = listOf(
            rebuild(file, parts, { null }, { _, b -> 0 to b + 100_000 }),
            rebuild(file, parts, ::lz4, { p, b -> p to b + 1 }),
            rebuild(file, parts, ::lz4, { p, b -> p to b - 1 }),
            rebuild(file, parts, Zstd::compress, { p, b -> p to b + 1 }),
            rebuild(file, parts, Zstd::compress, { p, b -> p + 1 to b }),
        )
        // The "case $i" message names which broken file was read without an exception. Each case
        // starts from a valid file, so only its sizes are wrong.
        broken.forEachIndexed { i, b -> assertThrows("case $i", RbxFormatException::class.java) { RbxFile.read(b) } }
    }

    private fun cframeXml(name: String, x: String) = "<CoordinateFrame name=\"$name\">$x</CoordinateFrame>"
    /**
     * The nine rotation entries of the identity matrix, added after X, Y and Z for anything that
     * is not rotated.
     */
    private val identity = "<R00>1</R00><R01>0</R01><R02>0</R02><R10>0</R10><R11>1</R11><R12>0</R12><R20>0</R20><R21>0</R21><R22>1</R22>"

    /**
     * The Item element is left open so the caller can nest children before closing it. Every call
     * in rbxlx appends its own </Item>.
     */
    private fun partXml(ref: String, name: String, cf: String) = """
        <Item class="Part" referent="$ref"><Properties>
          <string name="Name">$name</string>
          ${cframeXml("CFrame", cf)}
          <Vector3 name="size"><X>4</X><Y>1</Y><Z>2</Z></Vector3>
          <Color3uint8 name="Color3uint8">4284705122</Color3uint8>
          <token name="Material">256</token>
          <bool name="Anchored">true</bool>
        </Properties>"""

    /**
     * This text form of place() has the same classes, names, values and nesting. Referents link
     * the Ref values, and CDATA keeps the source text verbatim.
     */
    private val rbxlx = """<?xml version="1.0" encoding="utf-8"?>
        <roblox xmlns:xmime="http://www.w3.org/2005/05/xmlmime" version="4">
          <Meta name="ExplicitAutoJoints">true</Meta>
          <External>null</External>
          <Item class="Workspace" referent="RBX0A"><Properties>
              <string name="Name">Workspace</string>
              <Ref name="CurrentCamera">null</Ref>
            </Properties>
            <Item class="Folder" referent="RBX0B"><Properties><string name="Name">Stuff</string></Properties>
              ${partXml("RBX0C", "Floor", "<X>0</X><Y>-0.5</Y><Z>0</Z>$identity")}</Item>
              <Item class="Model" referent="RBX0D"><Properties>
                  <string name="Name">Car</string>
                  <Ref name="PrimaryPart">RBX0E</Ref>
                </Properties>
                ${partXml("RBX0E", "Wheel", "<X>1</X><Y>2</Y><Z>3</Z><R00>0</R00><R01>-1</R01><R02>0</R02>" +
                    "<R10>1</R10><R11>0</R11><R12>0</R12><R20>0</R20><R21>0</R21><R22>1</R22>")}</Item>
              </Item>
              <Item class="UnionOperation" referent="RBX0F"><Properties>
                  <string name="Name">Arch</string>
                  <SharedString name="PhysicalConfigData">bWVzaA==</SharedString>
              </Properties></Item>
            </Item>
            <Item class="Script" referent="RBX10"><Properties>
                <string name="Name">Main</string>
                <ProtectedString name="Source"><![CDATA[$source]]></ProtectedString>
            </Properties></Item>
          </Item>
          <SharedStrings><SharedString md5="bWVzaA==">AP9jb252ZXggaHVsbAE=</SharedString></SharedStrings>
        </roblox>"""

    @Test
    fun xmlPlaceOpensLikeTheSamePlaceInBinary() {
        // The binary side also goes through write and read, so both trees come from the reader.
        // References are compared by path on each side.
        val binary = RbxFile.read(RbxBinaryWriter.write(place(), mapOf("ExplicitAutoJoints" to "true")))
        // Only the bytes tell RbxFile.read that this input is XML; nothing else is passed.
        val xml = RbxFile.read(rbxlx.toByteArray())
        assertEquals(trees(binary.roots), trees(xml.roots))
        // The Meta element must give the same map the binary writer was handed.
        assertEquals(binary.meta, xml.meta)
        assertEquals(listOf<String>(), xml.warnings)
    }

    /**
     * A model, not a place: one non-service root covering many XML value types. Two properties are
     * bad on purpose: Reflectance's text is not a number, and Mystery is an element type the
     * reader does not know.
     */
    private val rbxmx = """<roblox version="4">
          <Item class="Model" referent="RBXA"><Properties>
              <string name="Name">Sign</string>
              <OptionalCoordinateFrame name="WorldPivotData"><CFrame><X>0</X><Y>5</Y><Z>0</Z>$identity</CFrame></OptionalCoordinateFrame>
              <int64 name="SourceAssetId">-1</int64>
              <UniqueId name="UniqueId">0123456789abcdef0011223344556677</UniqueId>
              <SecurityCapabilities name="Capabilities">0</SecurityCapabilities>
              <BinaryString name="Tags">wyh0YWc=</BinaryString>
              <BinaryString name="AttributesSerialize"></BinaryString>
            </Properties>
            <Item class="Part" referent="RBXB"><Properties>
                <string name="Name">Board</string>
                <BrickColor name="BrickColor">21</BrickColor>
                <PhysicalProperties name="CustomPhysicalProperties"><CustomPhysics>true</CustomPhysics><Density>2</Density>
                  <Friction>0.5</Friction><Elasticity>0.25</Elasticity><FrictionWeight>1</FrictionWeight>
                  <ElasticityWeight>3</ElasticityWeight></PhysicalProperties>
                <float name="Transparency">INF</float>
                <float name="Reflectance">soon</float>
                <Mystery name="Thing">?</Mystery>
              </Properties>
              <Item class="Decal" referent="RBXC"><Properties>
                  <string name="Name">Face</string>
                  <Content name="Texture"><url>rbxassetid://7</url></Content>
                  <Content name="ColorMapContent"><Ref>RBXB</Ref></Content>
                  <token name="Face">5</token>
                  <Faces name="Faces"><faces>33</faces></Faces>
                  <Axes name="Axes"><axes>5</axes></Axes>
              </Properties></Item>
            </Item>
            <Item class="TextLabel" referent="RBXD"><Properties>
                <string name="Name">Label</string>
                <UDim2 name="Size"><XS>1</XS><XO>-10</XO><YS>0</YS><YO>30</YO></UDim2>
                <UDim name="Padding"><S>0.5</S><O>4</O></UDim>
                <Vector2 name="AnchorPoint"><X>0.5</X><Y>1</Y></Vector2>
                <Color3 name="TextColor3"><R>1</R><G>0.5</G><B>0</B></Color3>
                <Rect2D name="SliceCenter"><min><X>1</X><Y>2</Y></min><max><X>3</X><Y>4</Y></max></Rect2D>
                <Font name="FontFace"><Family><url>rbxasset://fonts/families/Arial.json</url></Family><Weight>700</Weight>
                  <Style>Italic</Style><CachedFaceId><url>rbxasset://fonts/arialbd.ttf</url></CachedFaceId></Font>
                <double name="LineHeight">1.25</double>
                <int name="ZIndex">2</int>
                <Content name="ImageContent"><uri>rbxassetid://9</uri></Content>
              </Properties>
              <Item class="ParticleEmitter" referent="RBXE"><Properties>
                  <string name="Name">Sparks</string>
                  <NumberSequence name="Size">0 1 0 1 2 0.5 </NumberSequence>
                  <ColorSequence name="Color">0 1 0 0 0 1 0 0 1 0 </ColorSequence>
                  <NumberRange name="Lifetime">1 2 </NumberRange>
              </Properties></Item>
            </Item>
          </Item>
        </roblox>"""

    @Test
    fun xmlModelOpensAndSavesAsBinary() {
        val doc = RbxFile.read(rbxmx.toByteArray())
        // single() also checks that the document has exactly one root.
        val sign = doc.roots.single()
        val board = sign.findFirstChild("Board")!!
        val face = board.findFirstChild("Face")!!
        val label = sign.findFirstChild("Label")!!
        assertEquals(false, sign.isService)
        assertEquals(BinaryString(byteArrayOf(0xC3.toByte(), 0x28) + "tag".toByteArray()), sign["Tags"])
        // An empty BinaryString reads as the empty string, not as a BinaryString.
        assertEquals("", sign["AttributesSerialize"])
        // UniqueId keeps its 32 hex digits when turned back into text.
        assertEquals("0123456789abcdef0011223344556677", sign["UniqueId"].toString())
        // CustomPhysics true becomes the leading 1, followed by density, friction, elasticity and
        // the two weights in the XML's order.
        assertEquals(PhysicalProps(1, 2f, 0.5f, 0.25f, 1f, 3f), board["CustomPhysicalProperties"])
        // INF parses to positive infinity without a warning, unlike the text "soon".
        assertEquals(Float.POSITIVE_INFINITY, board["Transparency"])
        // A Content element holding a url reads as a plain string with the STRING type code.
        assertEquals("rbxassetid://7", face["Texture"])
        assertEquals(PropType.STRING, face.propTypes["Texture"])
        // A Content element holding a Ref reads as a ContentValue whose obj is the Board instance
        // itself, resolved from RBXB.
        assertEquals(ContentValue(2, "", board), face["ColorMapContent"])
        assertEquals(UDim2(1f, -10, 0f, 30), label["Size"])
        assertEquals(FontValue("rbxasset://fonts/families/Arial.json", 700, 1, "rbxasset://fonts/arialbd.ttf"), label["FontFace"])
        // ColorSequence text gives five numbers per key: time, R, G, B and envelope. "0 1 0 0 0"
        // is red at 0, and "1 0 0 1 0" is blue at 1.
        assertEquals(ColorSequence(listOf(ColorKey(0f, Color3(1f, 0f, 0f), 0f), ColorKey(1f, Color3(0f, 0f, 1f), 0f))),
            label.findFirstChild("Sparks")!!["Color"])
        // A value that does not parse and an unknown type are skipped with a warning each.
        assertEquals(2, doc.warnings.size)
        // The warnings follow document order, so Reflectance comes before Thing.
        assertTrue(doc.warnings[0].startsWith("Skipped Part.Reflectance") && doc.warnings[1].startsWith("Skipped Part.Thing"))
        // Every type code matches its value, so the binary writer saves the model unchanged.
        assertEquals(trees(doc.roots), trees(RbxFile.read(RbxBinaryWriter.write(doc.roots, doc.meta)).roots))
    }

    @Test
    fun brokenXmlFails() {
        // Three broken inputs: a document that stops inside Properties, an Item closed by
        // </roblox>, and an undefined entity.
        val bad = listOf(
            """<roblox version="4"><Item class="Part" referent="RBX1"><Properties>""",
            """<roblox version="4"><Item class="Part"></roblox>""",
            """<roblox version="4"><Item class="Part"><Properties><string name="Name">a &bogus; b</string>""" +
                "</Properties></Item></roblox>",
        )
        // assertThrows fails on any other exception type, so parser errors must come out as
        // RbxFormatException.
        for (x in bad) assertThrows(RbxFormatException::class.java) { RbxFile.read(x.toByteArray()) }
    }
}
