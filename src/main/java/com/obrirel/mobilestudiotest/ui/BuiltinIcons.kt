/*
 * Builds vector icons for class names and command names by running drawing lambdas against an
 * IconPainter. Each icon is a lambda that takes the painter. The three public lookups pick a
 * lambda from one of three hash maps and wrap it in a new VectorIcon, or return null when no key
 * matches. Instance lookups also climb the class hierarchy through ClassDb, so an unlisted
 * subclass borrows the icon of its nearest listed ancestor. Shared lambdas are declared above the
 * maps that hold them, and the general map reads entries out of the instance map, so the order of
 * the property declarations must be kept.
 */
package com.obrirel.mobilestudiotest.ui

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.obrirel.mobilestudiotest.model.ClassDb
import kotlin.math.cos
import kotlin.math.sin

/**
 * Icons drawn in code with [IconPainter], looked up by class name or icon name.
 */
object BuiltinIcons {

    /**
     * Color.WHITE is a compile-time Int, so it can go wherever these calls take a color. The 0xFF…
     * literals need toInt() because they do not fit in an Int.
     */
    private const val W = Color.WHITE

    /**
     * Returns the icon for the class or for its closest listed ancestor, or null. Each pass checks
     * instanceIcons for the current name first, so a listed class wins over both the Constraint
     * fallback and its ancestors. For example, "WeldConstraint" is listed and gets the weld icon.
     * An unlisted name ending in "Constraint" that ClassDb places under Constraint gets the
     * generic chain. A new VectorIcon is built on every call, so no two callers get the same
     * Drawable object.
     */
    fun instance(cls: String): Drawable? {
        // walk up the superclass chain (at most 12 steps) until a class has an icon
        var c: String? = cls
        // Caps the walk so that a superclass chain which never reaches null or "Instance" still
        // ends after a fixed number of lookups.
        var guard = 0
        // guard++ compares the old value, so the body runs for guard 0 through 11, which is twelve
        // passes. When c is null the && short-circuits and the counter is left unchanged.
        while (c != null && guard++ < 12) {
            instanceIcons[c]?.let { return VectorIcon(it) }
            // This check comes after the map lookup. "Instance" has no entry in instanceIcons, so
            // reaching it ends the walk with a null result instead of asking ClassDb for a parent.
            if (c == "Instance") break
            // an unlisted Constraint subclass gets the generic constraint icon
            if (c.endsWith("Constraint") && ClassDb.isA(c, "Constraint")) {
                return VectorIcon(constraint)
            }
            // A null superclass fails the loop condition on the next check, which leads to the
            // null return below.
            c = ClassDb.superclass(c)
        }
        // Reached when the chain hits "Instance", runs out of superclasses, or uses all twelve
        // passes without a match.
        return null
    }

    /**
     * Direct lookup with no hierarchy walk. A name missing from generalIcons gives null, and a
     * match gives a fresh VectorIcon.
     */
    fun general(name: String): Drawable? = generalIcons[name]?.let { VectorIcon(it) }

    /**
     * Same pattern as general, applied to the small uiIcons map.
     */
    fun ui(name: String): Drawable? = uiIcons[name]?.let { VectorIcon(it) }

    /* ----------------------------------------------------------- script scrolls */

    private val script: (IconPainter) -> Unit = {
        it.page(0xFF3B8BEB.toInt())
        it.pageLines(0xFF5C8FD6.toInt())
    }
    /**
     * Uses the same page and pageLines calls as script but in other colors, then adds a person
     * shape of size 6 at (15, 16.5). Both "LocalScript" and "PlayerScripts" point at this lambda.
     */
    private val localScript: (IconPainter) -> Unit = {
        it.page(0xFF2BB3A6.toInt())
        it.pageLines(0xFF7FAFC0.toInt())
        it.person(15f, 16.5f, 6f, 0xFF2BB3A6.toInt())
    }
    /**
     * Each pline takes a color, a width of 1.6, then seven x,y points. The second path mirrors the
     * first around x = 13.25: each matching pair of x values sums to 26.5, as in 12 and 14.5 or 9
     * and 17.5.
     */
    private val moduleScript: (IconPainter) -> Unit = {
        it.page(0xFF9B6BE0.toInt())
        it.pline(0xFF9B6BE0.toInt(), 1.6f, 12f, 8f, 10f, 10f, 10f, 12f, 9f, 13f, 10f, 14f, 10f, 16f, 12f, 18f)
        it.pline(0xFF9B6BE0.toInt(), 1.6f, 14.5f, 8f, 16.5f, 10f, 16.5f, 12f, 17.5f, 13f, 16.5f, 14f, 16.5f, 16f, 14.5f, 18f)
    }

    /* ----------------------------------------------------------------- parts */

    private val part: (IconPainter) -> Unit = { it.cube(12f, 12f, 9f) }
    /**
     * Draws three cubes of size 5, centered at (7.5, 8.5), (16.5, 8.5) and (12, 16.5). "Model",
     * "WorldModel", "Status" and the general "Model" entry all share this one lambda.
     */
    private val model: (IconPainter) -> Unit = {
        it.cube(7.5f, 8.5f, 5f); it.cube(16.5f, 8.5f, 5f); it.cube(12f, 16.5f, 5f)
    }
    /**
     * The poly's arguments after the color are x,y pairs, six corners here. The rect that follows
     * covers (2, 9.5) to (22, 20), the lower part of the same outline, in a second color.
     */
    private val folder: (IconPainter) -> Unit = {
        it.poly(0xFFD9A520.toInt(), 2f, 6f, 9f, 6f, 11f, 8f, 22f, 8f, 22f, 20f, 2f, 20f)
        it.rect(2f, 9.5f, 22f, 20f, 0xFFF2C230.toInt(), 1f)
    }
    /**
     * Same call as humanoid below except for the color. Editing the coordinates in one does not
     * change the other.
     */
    private val person: (IconPainter) -> Unit = { it.person(12f, 13f, 10f, 0xFF3B8BEB.toInt()) }
    private val humanoid: (IconPainter) -> Unit = { it.person(12f, 13f, 10f, 0xFF4CB050.toInt()) }
    /**
     * Three rects in order: an outer frame, an inset area from (4.5, 8) to (19.5, 18.5), and a
     * small marker at (4.5, 5.3)–(8, 6.8). The marker sits in the strip above the inset area.
     */
    private val gui: (IconPainter) -> Unit = {
        it.rect(3f, 4f, 21f, 20f, 0xFF5A6270.toInt(), 1.5f)
        it.rect(4.5f, 8f, 19.5f, 18.5f, 0xFF8EC9F5.toInt(), 0.5f)
        it.rect(4.5f, 5.3f, 8f, 6.8f, 0xFFE5484D.toInt(), 0.5f)
    }
    /**
     * A curried factory: valueTag(color, letter) returns a new lambda that captures both values.
     * Each value class below gets its own closure; StringValue, for example, is built with the
     * letter "S".
     */
    private val valueTag: (Int, String) -> (IconPainter) -> Unit = { col, l ->
        { it.tag(col, l) }
    }
    /**
     * Kept as a named value because instance() returns it directly for unlisted Constraint
     * subclasses, as well as through the "Constraint" key.
     */
    private val constraint: (IconPainter) -> Unit = { it.chain(0xFFF08A24.toInt()) }
    /**
     * Same chain call as constraint with a different color. Five weld-like keys share this lambda.
     */
    private val weld: (IconPainter) -> Unit = { it.chain(0xFF8D939C.toInt()) }
    /**
     * Only "Lighting" maps here. "PointLight" repeats the same bulb call inline after a
     * translucent halo.
     */
    private val light: (IconPainter) -> Unit = { it.bulb(12f, 11f, 0xFFF2C230.toInt()) }

    /**
     * Keyed by exact class name. hashMapOf keeps the last value when a key repeats, so a duplicate
     * key added below would replace the earlier entry without warning. This property must be
     * initialized before generalIcons, which reads four of its entries with !!; renaming one of
     * those keys makes that read throw while the object initializes.
     */
    private val instanceIcons: Map<String, (IconPainter) -> Unit> = hashMapOf(
        // parts
        "Part" to part,
        "BasePart" to part,
        "FormFactorPart" to part,
        "Platform" to part,
        "WedgePart" to {
            // Two shapes share the diagonal from (3, 20) to (21, 5). The second poly is a
            // four-point strip along that edge, drawn after the first. "Part_Wedge" in
            // generalIcons repeats these coordinates as a separate lambda.
            val top = 0xFFA6A5A9.toInt()
            it.poly(top, 3f, 20f, 21f, 20f, 21f, 5f)
            it.poly(0xFFDCDCDE.toInt(), 3f, 20f, 21f, 5f, 21f, 8.5f, 6.5f, 20f)
        },
        "CornerWedgePart" to {
            // Split at x = 12 into two triangles that share the edge from (12, 3) to (12, 20),
            // each in its own color. "Part_CornerWedge" repeats this drawing.
            val top = 0xFFA6A5A9.toInt()
            it.poly(top, 3f, 20f, 12f, 3f, 12f, 20f)
            it.poly(0xFF7D7C81.toInt(), 12f, 3f, 21f, 20f, 12f, 20f)
        },
        "TrussPart" to {
            val g = 0xFF8D939C.toInt()
            it.srect(5f, 2f, 19f, 22f, g, 2f)
            // Three panels 6.66 tall start at y = 2, 8.66 and 15.32, and each panel draws both
            // diagonals. The last panel ends at 21.98, just inside the frame's bottom edge at 22.
            for (i in 0..2) {
                val y = 2f + i * 6.66f
                it.line(5f, y, 19f, y + 6.66f, g, 1.5f)
                it.line(19f, y, 5f, y + 6.66f, g, 1.5f)
            }
        },
        "SpawnLocation" to {
            // The first poly is a diamond with corners (12, 10), (22, 14.5), (12, 19) and (2,
            // 14.5). The next two polys hang the left and right side faces 2.5 below its lower
            // edges. This lambda is reused as the general "Spawn" icon.
            val r = 0xFFDCDCDE.toInt()
            it.poly(r, 12f, 10f, 22f, 14.5f, 12f, 19f, 2f, 14.5f)
            it.poly(0xFFA6A5A9.toInt(), 2f, 14.5f, 12f, 19f, 12f, 21.5f, 2f, 17f)
            it.poly(0xFF7D7C81.toInt(), 12f, 19f, 22f, 14.5f, 22f, 17f, 12f, 21.5f)
            // The three-point stroke and the vertical line meet at (12, 4), with the stroke's ends
            // lower at y = 8.
            it.pline(0xFF4CB050.toInt(), 2.4f, 8f, 8f, 12f, 4f, 16f, 8f)
            it.line(12f, 4f, 12f, 12f, 0xFF4CB050.toInt(), 2.4f)
        },
        "Seat" to {
            val lv = 0xFFB07A3E.toInt()
            // Draws the back, the seat, and two legs at x = 6.5 and 17.5. "VehicleSeat" reuses the
            // first two rects and replaces the legs with two circles.
            it.rect(5f, 3f, 9f, 15f, lv, 1f)
            it.rect(5f, 12f, 19f, 15.5f, lv, 1f)
            it.line(6.5f, 15f, 6.5f, 21f, 0xFF7A5228.toInt(), 2f)
            it.line(17.5f, 15f, 17.5f, 21f, 0xFF7A5228.toInt(), 2f)
        },
        "MeshPart" to {
            // The filled triangle and its outline use the same three points, and the outline is
            // drawn second. The pline ends on its start point (7.5, 11), which closes an inner
            // triangle. The general "Mesh" entry reuses this lambda.
            val lv = 0xFF7FB6F0.toInt()
            it.poly(lv, 12f, 3f, 21f, 19f, 3f, 19f)
            it.spoly(0xFF1F5FB0.toInt(), 1.3f, 12f, 3f, 21f, 19f, 3f, 19f)
            it.pline(0xFF1F5FB0.toInt(), 1.1f, 7.5f, 11f, 12f, 19f, 16.5f, 11f, 7.5f, 11f)
        },
        "UnionOperation" to {
            // Identical calls to "PartOperation", but the two are separate lambdas, so an edit to
            // one does not reach the other.
            it.rect(3f, 9f, 14f, 20f, 0xFF7CC97F.toInt(), 1.5f)
            it.circle(15f, 9.5f, 6.5f, 0xFF4CB050.toInt())
        },
        "PartOperation" to {
            it.rect(3f, 9f, 14f, 20f, 0xFF7CC97F.toInt(), 1.5f)
            it.circle(15f, 9.5f, 6.5f, 0xFF4CB050.toInt())
        },
        "IntersectOperation" to {
            // The pie's bounds (8.5, 3)–(21.5, 16) are the ring's own box: center (15, 9.5) plus
            // or minus the 6.5 radius. The 90° slice therefore lines up with the ring drawn just
            // before it.
            val g = 0xFF4CB050.toInt()
            it.srect(3f, 9f, 14f, 20f, g, 1.4f, 1.5f)
            it.ring(15f, 9.5f, 6.5f, g, 1.4f)
            it.pie(8.5f, 3f, 21.5f, 16f, 90f, 90f, g)
        },
        "NegateOperation" to {
            // Keeps the union layout (square at 3–14, circle at (15, 9.5)) but draws the square as
            // an outline only.
            val k = 0xFFE5484D.toInt()
            it.srect(3f, 9f, 14f, 20f, k, 1.4f, 1.5f)
            it.circle(15f, 9.5f, 6.5f, 0xFFF08A8D.toInt())
        },
        "Terrain" to {
            // Both polys start at (1, 20) and end at (23, 20). The second poly is drawn after the
            // first along that shared base.
            val gr = 0xFF4CB050.toInt()
            it.poly(0xFF8A6A45.toInt(), 1f, 20f, 9f, 6f, 15f, 15f, 18f, 10f, 23f, 20f)
            it.poly(gr, 1f, 20f, 5f, 13f, 9f, 16f, 13f, 13f, 18f, 17f, 23f, 20f)
        },
        "Model" to model,
        "WorldModel" to model,
        "Status" to model,
        // folders
        "Folder" to folder,
        "StarterPlayerScripts" to folder,
        "StarterCharacterScripts" to folder,
        "Configuration" to { it.gear(12f, 12f, 8f, 0xFF8D939C.toInt(), Ui.PANEL) },
        // services
        "Workspace" to {
            // The ring has the same center and radius as the fill and is drawn last, after the two
            // land polys.
            it.circle(12f, 12f, 9.5f, 0xFF3B8BEB.toInt())
            it.poly(0xFF4CB050.toInt(), 7f, 6f, 11f, 5f, 12.5f, 8f, 10f, 11f, 11f, 14f, 8f, 16f, 6f, 12f, 5f, 9f)
            it.poly(0xFF4CB050.toInt(), 15f, 11f, 19f, 10f, 20f, 14f, 17f, 18f, 15f, 15f)
            it.ring(12f, 12f, 9.5f, 0xFF1F5FB0.toInt(), 1.2f)
        },
        "Camera" to {
            // The small top box (8, 4.5)–(13, 7.5) overlaps the body's top edge at y = 7. The lens
            // fill and its ring share center (12, 13) and radius 4.3.
            it.rect(3f, 7f, 21f, 19f, 0xFF4A4F57.toInt(), 2f)
            it.rect(8f, 4.5f, 13f, 7.5f, 0xFF4A4F57.toInt(), 1f)
            it.circle(12f, 13f, 4.3f, 0xFF9FC6F0.toInt())
            it.ring(12f, 13f, 4.3f, 0xFFD0D4DA.toInt(), 1.3f)
        },
        "Players" to person,
        "Player" to person,
        "StarterPlayer" to {
            // The figure moves to x = 10 with size 9, which leaves room for the triangle that
            // spans x = 16 to 22.
            it.person(10f, 13f, 9f, 0xFF3B8BEB.toInt())
            it.poly(0xFF4CB050.toInt(), 16f, 13f, 22f, 16.5f, 16f, 20f)
        },
        "Lighting" to light,
        "PointLight" to { it.circle(12f, 11f, 9f, 0x33F2C230); it.bulb(12f, 11f, 0xFFF2C230.toInt()) },
        "SpotLight" to {
            // 0x66F2C230 fits in a signed Int, so unlike the 0xFF… literals it needs no toInt().
            // Its 0x66 alpha byte makes the cone partly transparent. The lamp rect drawn next sits
            // at the cone's narrow top.
            it.poly(0x66F2C230, 9f, 6f, 15f, 6f, 21f, 22f, 3f, 22f)
            it.rect(8f, 2f, 16f, 7f, 0xFF8D939C.toInt(), 1f)
        },
        "SurfaceLight" to {
            it.rect(4f, 3f, 20f, 7f, 0xFF8D939C.toInt(), 1f)
            // Three vertical strokes at x = 7, 12 and 17 run from y = 9 to 20, below the bar that
            // ends at y = 7.
            for (x in listOf(7f, 12f, 17f)) it.line(x, 9f, x, 20f, 0xFFF2C230.toInt(), 1.8f)
        },
        "MaterialService" to {
            // The pie uses the same 3–21 box as the radius-9 circle at (12, 12) and sweeps 180°
            // from −45°, so it covers half of the disc, split along a diagonal.
            it.circle(12f, 12f, 9f, 0xFFB0B0B5.toInt())
            it.pie(3f, 3f, 21f, 21f, -45f, 180f, 0xFF7D7C81.toInt())
            it.circle(9f, 9f, 2f, 0x66FFFFFF)
        },
        "ReplicatedFirst" to {
            // The second rect covers the top 3 units of the first. The stroke ends at (21, 3.5),
            // where arrowHead is placed with angle 90, the same angle "Move" uses at its
            // right-hand end.
            it.rect(3f, 8f, 17f, 20f, 0xFF2BB3A6.toInt(), 1.5f)
            it.rect(3f, 8f, 17f, 11f, 0xFF1F8C82.toInt(), 1f)
            it.pline(0xFF3B8BEB.toInt(), 2.2f, 14f, 3.5f, 21f, 3.5f); it.arrowHead(21f, 3.5f, 90f, 2.2f, 0xFF3B8BEB.toInt())
        },
        "ReplicatedStorage" to {
            // The lid spans x 2–22, one unit wider on each side than the box below it at 3–21.
            it.rect(3f, 7f, 21f, 20f, 0xFF2BB3A6.toInt(), 1.5f)
            it.rect(2f, 5f, 22f, 9f, 0xFF1F8C82.toInt(), 1f)
            it.rect(9f, 11f, 15f, 13f, W, 0.8f)
        },
        "ServerStorage" to {
            // Three slots start at y = 3.5, 9.7 and 15.9. Each is 5 tall with a 1.2 gap between
            // them, and the dot and line sit at each slot's middle, y + 2.5.
            for (i in 0..2) {
                val y = 3.5f + i * 6.2f
                it.rect(3f, y, 21f, y + 5f, 0xFF4A4F57.toInt(), 1.2f)
                it.circle(18f, y + 2.5f, 1f, 0xFF4CB050.toInt())
                it.line(6f, y + 2.5f, 12f, y + 2.5f, 0xFF8D939C.toInt(), 1.2f)
            }
        },
        "ServerScriptService" to {
            // Two narrower slots at y = 3.5 and 9.7, each with its dot at x = 12.5. The page drawn
            // afterward at (11, 10)–(22, 22) overlaps their right ends.
            for (i in 0..1) {
                val y = 3.5f + i * 6.2f
                it.rect(2f, y, 15f, y + 5f, 0xFF4A4F57.toInt(), 1.2f)
                it.circle(12.5f, y + 2.5f, 1f, 0xFF4CB050.toInt())
            }
            it.rect(11f, 10f, 22f, 22f, 0xFFF1F3F6.toInt(), 1f)
            it.rect(11f, 10f, 13f, 22f, 0xFF3B8BEB.toInt())
            it.line(15f, 14f, 20f, 14f, 0xFF3B8BEB.toInt(), 1.2f)
            it.line(15f, 17.5f, 19f, 17.5f, 0xFF3B8BEB.toInt(), 1.2f)
        },
        "StarterGui" to gui,
        "PlayerGui" to gui,
        "CoreGui" to gui,
        "StarterPack" to {
            // "Backpack" repeats the first three calls. Only this entry adds the small rect at
            // (10.5, 12)–(13.5, 14).
            it.rect(5f, 7f, 19f, 21f, 0xFFB07A3E.toInt(), 3f)
            it.arc(8f, 2.5f, 16f, 10f, 180f, 180f, 0xFF7A5228.toInt(), 1.8f)
            it.rect(5f, 11f, 19f, 15f, 0xFF8E5F2C.toInt(), 1f)
            it.rect(10.5f, 12f, 13.5f, 14f, 0xFFF2C230.toInt(), 0.5f)
        },
        "Backpack" to {
            it.rect(5f, 7f, 19f, 21f, 0xFFB07A3E.toInt(), 3f)
            it.arc(8f, 2.5f, 16f, 10f, 180f, 180f, 0xFF7A5228.toInt(), 1.8f)
            it.rect(5f, 11f, 19f, 15f, 0xFF8E5F2C.toInt(), 1f)
        },
        "PlayerScripts" to localScript,
        "Teams" to {
            // A pole at x = 5 from y = 3 to 21 carries two stacked triangles that meet at y = 11.
            // "Team" draws a single larger triangle on the same pole.
            it.line(5f, 3f, 5f, 21f, 0xFF4A4F57.toInt(), 1.8f)
            it.poly(0xFFE5484D.toInt(), 5.5f, 4f, 19f, 7f, 5.5f, 11f)
            it.poly(0xFF3B8BEB.toInt(), 5.5f, 11f, 19f, 14f, 5.5f, 17f)
        },
        "Team" to {
            it.line(5f, 3f, 5f, 21f, 0xFF4A4F57.toInt(), 1.8f)
            it.poly(0xFF3B8BEB.toInt(), 5.5f, 4f, 20f, 8.5f, 5.5f, 13f)
        },
        "SoundService" to { it.speaker(0xFF3B8BEB.toInt()) },
        "Sound" to { it.speaker(0xFF3B8BEB.toInt()) },
        "SoundGroup" to { it.speaker(0xFF2BB3A6.toInt()) },
        "Chat" to {
            // A rounded bubble, a tail triangle overlapping its bottom edge at y = 16, and three
            // white dots at x = 8, 12 and 16. "TextChatService" repeats these calls as its own
            // lambda.
            it.rect(2.5f, 4f, 21.5f, 16f, 0xFF3B8BEB.toInt(), 4f)
            it.poly(0xFF3B8BEB.toInt(), 6f, 15f, 5f, 21f, 11f, 15.5f)
            for (x in listOf(8f, 12f, 16f)) it.circle(x, 10f, 1.4f, W)
        },
        "TextChatService" to {
            it.rect(2.5f, 4f, 21.5f, 16f, 0xFF3B8BEB.toInt(), 4f)
            it.poly(0xFF3B8BEB.toInt(), 6f, 15f, 5f, 21f, 11f, 15.5f)
            for (x in listOf(8f, 12f, 16f)) it.circle(x, 10f, 1.4f, W)
        },
        "LocalizationService" to {
            it.circle(12f, 12f, 9.5f, 0xFF2BB3A6.toInt())
            // The letter goes at (12, 12), the circle's center, with size 11 and in white.
            it.text("A", 12f, 12f, 11f, W)
        },
        "TestService" to {
            it.circle(12f, 12f, 9.5f, 0xFF4CB050.toInt())
            // A white three-point stroke from (7.5, 12.5) down to (10.8, 15.8) and up to (16.8,
            // 8.5), drawn over the circle.
            it.pline(W, 2.4f, 7.5f, 12.5f, 10.8f, 15.8f, 16.8f, 8.5f)
        },
        // scripts
        "Script" to script,
        "LocalScript" to localScript,
        "ModuleScript" to moduleScript,
        "LuaSourceContainer" to script,
        "BaseScript" to script,
        // ui
        "ScreenGui" to { it.monitor(0xFF8EC9F5.toInt()) },
        "BillboardGui" to {
            // The board spans y 3–13, and a post runs from its bottom edge at (12, 13) down to
            // (12, 21). The two white lines are 12 and 8 long.
            it.rect(3f, 3f, 21f, 13f, 0xFF3FA66B.toInt(), 1.5f)
            it.line(12f, 13f, 12f, 21f, 0xFF4A4F57.toInt(), 2f)
            it.line(6f, 7f, 18f, 7f, W, 1.3f); it.line(6f, 10f, 14f, 10f, W, 1.3f)
        },
        "SurfaceGui" to {
            // The first line has the same slope as the shape's top edge: −2.5 over 10 against −4
            // over 16, both −0.25.
            it.poly(0xFF3FA66B.toInt(), 4f, 7f, 20f, 3f, 20f, 17f, 4f, 21f)
            it.line(7f, 10f, 17f, 7.5f, W, 1.3f); it.line(7f, 13.5f, 14f, 12f, W, 1.3f)
        },
        "Frame" to { it.frame(0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt()) },
        "TextLabel" to { it.frame(0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt()); it.text("T", 12f, 12f, 11f, 0xFF2E8B57.toInt()) },
        "TextButton" to { it.rect(2.5f, 6f, 21.5f, 18f, 0xFF3FA66B.toInt(), 4f); it.text("T", 12f, 12f, 10f, W) },
        "TextBox" to {
            // A white-filled frame, then a vertical stroke at x = 12 from y = 8 to 16, with 4-wide
            // crossbars at each end.
            it.frame(W, 0xFF3FA66B.toInt())
            it.line(12f, 8f, 12f, 16f, 0xFF4A4F57.toInt(), 1.5f)
            it.line(10f, 8f, 14f, 8f, 0xFF4A4F57.toInt(), 1.2f); it.line(10f, 16f, 14f, 16f, 0xFF4A4F57.toInt(), 1.2f)
        },
        "ImageLabel" to {
            // The picture is inset by 1.5 on every side of the outline: 3→4.5, 5→6.5, 21→19.5 and
            // 19→17.5.
            it.srect(3f, 5f, 21f, 19f, 0xFF3FA66B.toInt(), 1.4f, 1.5f)
            it.picture(4.5f, 6.5f, 19.5f, 17.5f)
        },
        "ImageButton" to { it.rect(2.5f, 4.5f, 21.5f, 19.5f, 0xFF3FA66B.toInt(), 4f); it.picture(5f, 7f, 19f, 17f) },
        "ScrollingFrame" to {
            it.frame(0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt())
            // A small bar at x 17–19.5, y 7–12, drawn over the right side of the frame.
            it.rect(17f, 7f, 19.5f, 12f, 0xFF2E8B57.toInt(), 1f)
        },
        "ViewportFrame" to { it.frame(0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt()); it.cube(12f, 11.5f, 5f) },
        "CanvasGroup" to {
            // The two boxes are offset by (−4, +6). The second one, drawn later, overlaps the
            // lower left of the first. "UIPageLayout" uses a similar offset pair.
            it.box(7f, 3f, 21f, 15f, 0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt())
            it.box(3f, 9f, 17f, 21f, 0xFFD6EFDF.toInt(), 0xFF3FA66B.toInt())
        },
        "VideoFrame" to { it.frame(0xFF4A4F57.toInt(), 0xFF3FA66B.toInt()); it.poly(W, 10f, 8.5f, 16f, 12f, 10f, 15.5f) },
        "UICorner" to {
            // Three pieces share their end points. The arc's box is 14 wide, so its radius is 7,
            // and a 90° sweep from 180° joins the vertical stroke at (5, 12) and the horizontal
            // stroke at (12, 5).
            val c = 0xFF3FA66B.toInt()
            it.pline(c, 2.6f, 5f, 20f, 5f, 12f)
            it.arc(5f, 5f, 19f, 19f, 180f, 90f, c, 2.6f)
            it.line(12f, 5f, 20f, 5f, c, 2.6f)
        },
        "UIStroke" to { it.srect(4f, 6f, 20f, 18f, 0xFF3FA66B.toInt(), 3f, 2f) },
        "UIGradient" to { it.gradientRect(3f, 6f, 21f, 18f, 0xFF1F5FB0.toInt(), 0xFFE5484D.toInt()) },
        "UIPadding" to {
            // The inner rect is inset by 4 on each side of the outline: 3→7, 4→8, 21→17 and 20→16.
            it.srect(3f, 4f, 21f, 20f, 0xFF3FA66B.toInt(), 1.4f, 1f)
            it.rect(7f, 8f, 17f, 16f, 0xFFB8E2C8.toInt(), 1f)
        },
        "UIListLayout" to {
            // i = 0, 1, 2 gives rows at y 4.5–8.5, 10–14 and 15.5–19.5: each row is 4 tall with a
            // 1.5 gap.
            for (i in 0..2) it.rect(4f, 4.5f + i * 5.5f, 20f, 8.5f + i * 5.5f, 0xFF3FA66B.toInt(), 1f)
        },
        "UIGridLayout" to {
            // A 2 × 2 grid with 8.5 pitch and 7.5-wide cells. For i = 1, x runs from 12.5 to 20,
            // and the same offsets apply to y.
            for (i in 0..1) for (j in 0..1) it.rect(4f + i * 8.5f, 4f + j * 8.5f, 11.5f + i * 8.5f, 11.5f + j * 8.5f, 0xFF3FA66B.toInt(), 1f)
        },
        "UITableLayout" to {
            // One outline, two row rules at y = 9.5 and 15, and one column rule at x = 10, all in
            // the same color.
            val c = 0xFF3FA66B.toInt()
            it.srect(3f, 4f, 21f, 20f, c, 1.4f)
            it.line(3f, 9.5f, 21f, 9.5f, c, 1.2f); it.line(3f, 15f, 21f, 15f, c, 1.2f)
            it.line(10f, 4f, 10f, 20f, c, 1.2f)
        },
        "UIPageLayout" to { it.box(7f, 3f, 20f, 17f, 0xFFD6EFDF.toInt(), 0xFF3FA66B.toInt()); it.box(4f, 7f, 17f, 21f, 0xFFB8E2C8.toInt(), 0xFF3FA66B.toInt()) },
        "UIScale" to {
            // The diagonal runs from (7, 17) to (17, 7). The arrowheads at its two ends use 45°
            // and 225°, which are 180° apart, so they face opposite ways.
            val g = 0xFF2E8B57.toInt()
            it.srect(3f, 3f, 21f, 21f, 0xFF3FA66B.toInt(), 1.4f, 1f)
            it.line(7f, 17f, 17f, 7f, g, 2f)
            it.arrowHead(17f, 7f, 45f, 2.5f, g); it.arrowHead(7f, 17f, 225f, 2.5f, g)
        },
        "UIAspectRatioConstraint" to {
            it.srect(3f, 6f, 21f, 18f, 0xFF3FA66B.toInt(), 1.6f, 1f)
            // This four-character label uses size 6.5, while single letters in this file use sizes
            // 9 to 13.
            it.text("16:9", 12f, 12f, 6.5f, 0xFF2E8B57.toInt())
        },
        "UISizeConstraint" to {
            // Arrowheads at 270° on the left end and 90° on the right end, the same pairing that
            // "Move" uses on its horizontal axis.
            val g = 0xFF2E8B57.toInt()
            it.srect(3f, 6f, 21f, 18f, 0xFF3FA66B.toInt(), 1.6f, 1f)
            it.line(6f, 12f, 18f, 12f, g, 1.6f)
            it.arrowHead(6f, 12f, 270f, 2.3f, g); it.arrowHead(18f, 12f, 90f, 2.3f, g)
        },
        "UITextSizeConstraint" to {
            it.srect(3f, 6f, 21f, 18f, 0xFF3FA66B.toInt(), 1.6f, 1f)
            it.text("Tt", 12f, 12f, 8f, 0xFF2E8B57.toInt())
        },
        // misc
        "Decal" to {
            // A four-point outline with a picture inside it. The general "Decal" entry reuses this
            // lambda.
            it.poly(0xFFB0B0B5.toInt(), 3f, 5f, 21f, 3f, 21f, 21f, 3f, 19f)
            it.picture(5f, 6f, 19f, 18f)
        },
        "Texture" to {
            // A 3 × 3 board of 6-unit cells from 3 to 21. When (i + j) is even the first color is
            // used, so the four corners and the center (i = j = 1) share it, and the other cells
            // get the second color.
            for (i in 0..2) for (j in 0..2) {
                val px = if ((i + j) % 2 == 0) 0xFF4A4F57.toInt() else 0xFFDCDCDE.toInt()
                it.rect(3f + i * 6f, 3f + j * 6f, 9f + i * 6f, 9f + j * 6f, px)
            }
        },
        "SpecialMesh" to {
            // Same points as "MeshPart" but with no filled triangle and a 1.4 outline instead of
            // 1.3.
            val lv = 0xFF1F5FB0.toInt()
            it.spoly(lv, 1.4f, 12f, 3f, 21f, 19f, 3f, 19f)
            it.pline(lv, 1.1f, 7.5f, 11f, 12f, 19f, 16.5f, 11f, 7.5f, 11f)
        },
        "BlockMesh" to {
            val lv = 0xFF1F5FB0.toInt()
            // The spoly traces six points around (12, 12). The pline and the final line both start
            // from (12, 12) and run to three of those points.
            it.spoly(lv, 1.4f, 12f, 3f, 20f, 7.5f, 20f, 16.5f, 12f, 21f, 4f, 16.5f, 4f, 7.5f)
            it.pline(lv, 1.1f, 4f, 7.5f, 12f, 12f, 20f, 7.5f); it.line(12f, 12f, 12f, 21f, lv, 1.1f)
        },
        "CylinderMesh" to {
            val lv = 0xFF1F5FB0.toInt()
            // The two arc boxes have centers at y = (3+9)/2 = 6 and (15+21)/2 = 18, so the side
            // lines run from 6 to 18. The top arc sweeps 360° and the bottom arc sweeps 180°.
            it.arc(5f, 3f, 19f, 9f, 0f, 360f, lv, 1.4f)
            it.line(5f, 6f, 5f, 18f, lv, 1.4f); it.line(19f, 6f, 19f, 18f, lv, 1.4f)
            it.arc(5f, 15f, 19f, 21f, 0f, 180f, lv, 1.4f)
        },
        "Humanoid" to humanoid,
        "HumanoidDescription" to humanoid,
        "Animator" to {
            // "AnimationController" has the same first three calls. Only this entry adds the third
            // stroke through (12.5, 8).
            val g = 0xFF9B6BE0.toInt()
            it.circle(14f, 4.5f, 2.3f, g)
            it.pline(g, 2.2f, 13f, 8f, 11f, 14f, 6f, 18f)
            it.pline(g, 2.2f, 11f, 14f, 15f, 17f, 15f, 22f)
            it.pline(g, 2.2f, 7f, 10f, 12.5f, 8f, 18f, 11f)
        },
        "AnimationController" to {
            val g = 0xFF9B6BE0.toInt()
            it.circle(14f, 4.5f, 2.3f, g)
            it.pline(g, 2.2f, 13f, 8f, 11f, 14f, 6f, 18f)
            it.pline(g, 2.2f, 11f, 14f, 15f, 17f, 15f, 22f)
        },
        "Animation" to {
            // Four pairs of small white squares at x = 5, 9, 13 and 17, each 2 wide, placed at y
            // 6–8 and 16–18 inside the band.
            it.rect(3f, 5f, 21f, 19f, 0xFF9B6BE0.toInt(), 1.5f)
            for (x in listOf(5f, 9f, 13f, 17f)) {
                it.rect(x, 6f, x + 2f, 8f, W, 0.4f); it.rect(x, 16f, x + 2f, 18f, W, 0.4f)
            }
        },
        "KeyframeSequence" to {
            it.rect(3f, 5f, 21f, 19f, 0xFF9B6BE0.toInt(), 1.5f)
            // Three diamonds centered at x = 7, 12 and 17 on y = 12. Each extends 2.5 sideways and
            // 3 up and down.
            for (x in listOf(7f, 12f, 17f)) it.poly(W, x, 9f, x + 2.5f, 12f, x, 15f, x - 2.5f, 12f)
        },
        "Tool" to {
            // "HopperBin" repeats these two calls as a separate lambda.
            val h = 0xFF8D939C.toInt()
            it.rect(4f, 3f, 16f, 9f, h, 1.2f)
            it.line(10f, 9f, 10f, 21f, 0xFFB07A3E.toInt(), 3f)
        },
        "HopperBin" to {
            val h = 0xFF8D939C.toInt()
            it.rect(4f, 3f, 16f, 9f, h, 1.2f)
            it.line(10f, 9f, 10f, 21f, 0xFFB07A3E.toInt(), 3f)
        },
        "Accessory" to {
            // The first two rects match "Hat". The third rect at y 12–14 is drawn over the crown.
            val h = 0xFF4A4F57.toInt()
            it.rect(2f, 15f, 22f, 18f, h, 1.5f)
            it.rect(6f, 5f, 18f, 16f, h, 1.5f)
            it.rect(6f, 12f, 18f, 14f, 0xFFE5484D.toInt())
        },
        "Hat" to { val h = 0xFF4A4F57.toInt(); it.rect(2f, 15f, 22f, 18f, h, 1.5f); it.rect(6f, 5f, 18f, 16f, h, 1.5f) },
        "Shirt" to {
            // Ten x,y corners in a single poly. "ShirtGraphic" repeats these points in another
            // color and adds a white circle.
            val h = 0xFF3B8BEB.toInt()
            it.poly(h, 8f, 3f, 16f, 3f, 22f, 8f, 19f, 11f, 17f, 9f, 17f, 21f, 7f, 21f, 7f, 9f, 5f, 11f, 2f, 8f)
        },
        "ShirtGraphic" to {
            val h = 0xFF2BB3A6.toInt()
            it.poly(h, 8f, 3f, 16f, 3f, 22f, 8f, 19f, 11f, 17f, 9f, 17f, 21f, 7f, 21f, 7f, 9f, 5f, 11f, 2f, 8f)
            it.circle(12f, 12f, 2.5f, W)
        },
        "Pants" to {
            val h = 0xFF4A5A80.toInt()
            // Seven points, with the inner corner at (12, 9) between the two legs.
            it.poly(h, 6f, 3f, 18f, 3f, 20f, 21f, 14f, 21f, 12f, 9f, 10f, 21f, 4f, 21f)
        },
        "BodyColors" to {
            // A base disc with four radius-2 dots. The general "Color" icon uses the same layout
            // with radius 2.2 and a fifth dot.
            it.circle(12f, 12f, 9.5f, 0xFFE8D5B0.toInt())
            it.circle(8f, 9f, 2f, 0xFFE5484D.toInt()); it.circle(13f, 7f, 2f, 0xFFF2C230.toInt())
            it.circle(17f, 11f, 2f, 0xFF3B8BEB.toInt()); it.circle(9f, 15f, 2f, 0xFF4CB050.toInt())
        },
        "Attachment" to {
            // A ring of radius 7 and width 2.2, with a solid dot of radius 2.6 at the same center.
            val g = 0xFF4CB050.toInt()
            it.ring(12f, 12f, 7f, g, 2.2f); it.circle(12f, 12f, 2.6f, g)
        },
        "Bone" to {
            // One stroke from (6, 18) to (18, 6), with radius-2.5 circles at both ends.
            val g = 0xFFE8D5B0.toInt()
            it.line(6f, 18f, 18f, 6f, g, 3f); it.circle(6f, 18f, 2.5f, g); it.circle(18f, 6f, 2.5f, g)
        },
        "Weld" to weld,
        "ManualWeld" to weld,
        "Snap" to weld,
        "Glue" to weld,
        "WeldConstraint" to weld,
        "NoCollisionConstraint" to { it.chain(0xFFE5484D.toInt()) },
        "Motor" to {
            // "Motor6D" repeats these four calls exactly as a separate lambda.
            val g = 0xFF8D939C.toInt()
            it.circle(7f, 12f, 4f, g); it.circle(17f, 12f, 4f, g)
            it.line(7f, 12f, 17f, 12f, 0xFF4A4F57.toInt(), 2.5f)
            it.circle(17f, 12f, 1.5f, 0xFFF2C230.toInt())
        },
        "Motor6D" to {
            val g = 0xFF8D939C.toInt()
            it.circle(7f, 12f, 4f, g); it.circle(17f, 12f, 4f, g)
            it.line(7f, 12f, 17f, 12f, 0xFF4A4F57.toInt(), 2.5f)
            it.circle(17f, 12f, 1.5f, 0xFFF2C230.toInt())
        },
        "Constraint" to constraint,
        // prompt / detectors
        "ClickDetector" to {
            // These seven points match the "Selection" entry. Three short strokes sit to the upper
            // right of the shape.
            it.poly(0xFF4A4F57.toInt(), 7f, 4f, 7f, 19f, 10.5f, 15.5f, 13f, 21f, 15.5f, 20f, 13f, 14.5f, 18f, 14.5f)
            val s = 0xFFF08A24.toInt()
            it.line(13f, 3f, 14f, 6f, s, 1.6f); it.line(17f, 6f, 15f, 8f, s, 1.6f); it.line(18f, 10.5f, 15.5f, 10.5f, s, 1.6f)
        },
        "ProximityPrompt" to {
            // A rounded square, an outline inset by 2.5 on each side, and a letter at its center.
            it.rect(3f, 3f, 21f, 21f, 0xFF4A4F57.toInt(), 4f)
            it.srect(5.5f, 5.5f, 18.5f, 18.5f, W, 1.4f, 3f)
            it.text("E", 12f, 12f, 9f, W)
        },
        "ParticleEmitter" to {
            val s = 0xFFF08A24.toInt()
            // Each Triple holds x, y and radius in that order, and the forEach destructures it
            // into those three names.
            val pts = listOf(Triple(6f, 7f, 2f), Triple(14f, 5f, 1.4f), Triple(18f, 12f, 2.4f), Triple(9f, 15f, 2.6f), Triple(15f, 19f, 1.6f))
            pts.forEach { (x, y, r) -> it.circle(x, y, r, s) }
        },
        "Fire" to {
            // The outer poly is drawn first, then the smaller inner poly (y 9–19) on top of it.
            it.poly(0xFFF08A24.toInt(), 12f, 2f, 18f, 11f, 18f, 16f, 15f, 21f, 9f, 21f, 6f, 16f, 6f, 11f, 9f, 13f)
            it.poly(0xFFF2C230.toInt(), 12f, 9f, 15f, 15f, 14f, 19f, 10f, 19f, 9f, 15f)
        },
        "Smoke" to { it.cloud(12f, 12f, 8f, 0xFF9AA0A8.toInt()) },
        "Sparkles" to { it.poly(0xFFF2C230.toInt(), 12f, 2f, 14f, 10f, 22f, 12f, 14f, 14f, 12f, 22f, 10f, 14f, 2f, 12f, 10f, 10f) },
        "Trail" to {
            // Two half-arcs of sweep 180°. The first starts at 180° over x 2–14, and the second
            // starts at 0° over x 12–22.
            val g = 0xFF9B6BE0.toInt()
            it.arc(2f, 6f, 14f, 18f, 180f, 180f, g, 2.4f); it.arc(12f, 6f, 22f, 18f, 0f, 180f, g, 2.4f)
        },
        "Beam" to {
            val g = 0xFF2BB3A6.toInt()
            // Two end circles at (4, 18) and (20, 6). A 3-wide stroke joins them through (10, 9)
            // and (14, 15).
            it.circle(4f, 18f, 2.5f, g); it.circle(20f, 6f, 2.5f, g)
            it.pline(0xFF7FDCD3.toInt(), 3f, 4f, 18f, 10f, 9f, 14f, 15f, 20f, 6f)
        },
        "Explosion" to {
            // Twelve x,y points alternate between outer and inner radii around (12, 12), and a
            // small circle is drawn over the center.
            it.poly(0xFFF08A24.toInt(), 12f, 1f, 14.5f, 8f, 22f, 6f, 16.5f, 12f, 22f, 18f, 14.5f, 16f, 12f, 23f, 9.5f, 16f, 2f, 18f, 7.5f, 12f, 2f, 6f, 9.5f, 8f)
            it.circle(12f, 12f, 3.5f, 0xFFF2C230.toInt())
        },
        "Highlight" to {
            // Uses the same bounds twice: first a fill with alpha 0x55, then an opaque outline.
            // 0x55E5484D fits in an Int, so it needs no toInt().
            it.rect(5f, 5f, 19f, 19f, 0x55E5484D, 2f)
            it.srect(5f, 5f, 19f, 19f, 0xFFE5484D.toInt(), 2f, 2f)
        },
        "ForceField" to {
            // The outline is drawn first and the 0x44-alpha fill second, both over the same six
            // points.
            it.spoly(0xFF3B8BEB.toInt(), 2f, 12f, 2f, 20.5f, 7f, 20.5f, 17f, 12f, 22f, 3.5f, 17f, 3.5f, 7f)
            it.poly(0x443B8BEB, 12f, 2f, 20.5f, 7f, 20.5f, 17f, 12f, 22f, 3.5f, 17f, 3.5f, 7f)
        },
        "SelectionBox" to { it.srect(4f, 4f, 20f, 20f, 0xFF3B8BEB.toInt(), 1.8f) },
        // world sky
        "Sky" to {
            // Two clouds share the center (10, 14). The radius-6 one is drawn after the radius-7
            // one, inside it.
            it.circle(16f, 8f, 4.5f, 0xFFF2C230.toInt())
            it.cloud(10f, 14f, 7f, W); it.cloud(10f, 14f, 6f, 0xFFDCE7F5.toInt())
        },
        "Clouds" to { it.cloud(12f, 13f, 8f, 0xFFB8C7DA.toInt()) },
        "Atmosphere" to {
            // Each arc box shrinks by 3 per side, yet all three stay centered at (12, 18). The
            // outer box reaches y = 28, beyond the 24-unit square that most shapes use.
            it.arc(2f, 8f, 22f, 28f, 180f, 180f, 0xFF8EC9F5.toInt(), 2.4f)
            it.arc(5f, 11f, 19f, 25f, 180f, 180f, 0xFF3B8BEB.toInt(), 2.4f)
            it.arc(8f, 14f, 16f, 22f, 180f, 180f, 0xFF1F5FB0.toInt(), 2.4f)
        },
        // post effects
        "BloomEffect" to { it.circle(12f, 12f, 8f, 0x55FFD34D); it.circle(12f, 12f, 4.5f, 0xFFF2C230.toInt()) },
        "BlurEffect" to { it.circle(12f, 12f, 8f, 0x443B8BEB); it.circle(12f, 12f, 5f, 0x883B8BEB.toInt()) },
        "ColorCorrectionEffect" to {
            // Three 120° slices start at 0°, 120° and 240°, and together they cover the whole
            // disc.
            it.pie(3f, 3f, 21f, 21f, 0f, 120f, 0xFFE5484D.toInt())
            it.pie(3f, 3f, 21f, 21f, 120f, 120f, 0xFF4CB050.toInt())
            it.pie(3f, 3f, 21f, 21f, 240f, 120f, 0xFF3B8BEB.toInt())
        },
        "SunRaysEffect" to {
            val s = 0xFFF2C230.toInt()
            // A sun disc of radius 4, with rays that run from radius 6 to 9.5.
            it.circle(12f, 12f, 4f, s)
            for (i in 0..7) {
                // i × 45° gives eight rays. For i = 1, cos and sin are about 0.707, so the ray
                // runs from (16.24, 16.24) to (18.72, 18.72).
                val a = Math.toRadians(i * 45.0)
                it.line(12f + cos(a).toFloat() * 6f, 12f + sin(a).toFloat() * 6f, 12f + cos(a).toFloat() * 9.5f, 12f + sin(a).toFloat() * 9.5f, s, 1.6f)
            }
        },
        "DepthOfFieldEffect" to { it.ring(12f, 12f, 8f, 0xFF4A4F57.toInt(), 2f); it.ring(12f, 12f, 4f, 0xFF3B8BEB.toInt(), 2f) },
        // value objects
        "StringValue" to valueTag(0xFF9B6BE0.toInt(), "S"),
        "IntValue" to valueTag(0xFF9B6BE0.toInt(), "#"),
        "NumberValue" to valueTag(0xFF9B6BE0.toInt(), "#"),
        "BoolValue" to valueTag(0xFF9B6BE0.toInt(), "B"),
        "ObjectValue" to valueTag(0xFF9B6BE0.toInt(), "O"),
        "Vector3Value" to valueTag(0xFF9B6BE0.toInt(), "V"),
        "CFrameValue" to valueTag(0xFF9B6BE0.toInt(), "C"),
        "Color3Value" to valueTag(0xFFE5484D.toInt(), "C"),
        "BrickColorValue" to valueTag(0xFFE5484D.toInt(), "B"),
        "RayValue" to valueTag(0xFF9B6BE0.toInt(), "R"),
        "ValueBase" to valueTag(0xFF9B6BE0.toInt(), "V"),
        // remotes
        "RemoteEvent" to {
            // The remote and bindable entries share one rounded square. The bolt marks the events
            // and the "f" marks the functions, while the fill color sets each entry apart.
            val e = 0xFFF08A24.toInt()
            it.rect(3f, 3f, 21f, 21f, e, 4f); it.bolt(12f, 12f, 7f, W)
        },
        "UnreliableRemoteEvent" to { it.rect(3f, 3f, 21f, 21f, 0xFFC97A2A.toInt(), 4f); it.bolt(12f, 12f, 7f, W) },
        "RemoteFunction" to { val g = 0xFF9B6BE0.toInt(); it.rect(3f, 3f, 21f, 21f, g, 4f); it.text("f", 12f, 12f, 13f, W) },
        "BindableEvent" to { val g = 0xFF4CB050.toInt(); it.rect(3f, 3f, 21f, 21f, g, 4f); it.bolt(12f, 12f, 7f, W) },
        "BindableFunction" to { val g = 0xFF4CB050.toInt(); it.rect(3f, 3f, 21f, 21f, g, 4f); it.text("f", 12f, 12f, 13f, W) },
        // misc roots
        "Plugin" to {
            // Each circle straddles an edge of the body: (11, 6.5) crosses the top at y = 7, and
            // (18.5, 14) crosses the right side at x = 18. "ManagePlugins" repeats these three
            // calls.
            val g = 0xFF3B8BEB.toInt()
            it.rect(4f, 7f, 18f, 21f, g, 2f)
            it.circle(11f, 6.5f, 3f, g); it.circle(18.5f, 14f, 3f, g)
        },
        "Dialog" to {
            // Two rounded rects that overlap in the region (9, 10)–(15, 12).
            it.rect(2f, 3f, 15f, 12f, 0xFF3B8BEB.toInt(), 3f)
            it.rect(9f, 10f, 22f, 19f, 0xFF2BB3A6.toInt(), 3f)
        },
        "DialogChoice" to { it.rect(4f, 6f, 20f, 18f, 0xFF2BB3A6.toInt(), 3f) },
        "Selection" to { it.poly(0xFF4A4F57.toInt(), 7f, 4f, 7f, 19f, 10.5f, 15.5f, 13f, 21f, 15.5f, 20f, 13f, 14.5f, 18f, 14.5f) },
        "DataModel" to { it.circle(12f, 12f, 9.5f, 0xFF3B8BEB.toInt()); it.ring(12f, 12f, 9.5f, 0xFF1F5FB0.toInt(), 1.2f) },
        "Message" to { it.rect(3f, 6f, 21f, 18f, 0xFF4A4F57.toInt(), 2f) },
        "Hint" to { it.rect(3f, 9f, 21f, 15f, 0xFF4A4F57.toInt(), 1f) },
        // seat variant
        "VehicleSeat" to {
            // Reuses the "Seat" back and seat rects in one color, with circles of radius 2.5 where
            // the legs would be.
            val lv = 0xFF4A4F57.toInt()
            it.rect(5f, 3f, 9f, 15f, lv, 1f); it.rect(5f, 12f, 19f, 15.5f, lv, 1f)
            it.circle(7f, 19f, 2.5f, lv); it.circle(17f, 19f, 2.5f, lv)
        },
    )

    /* ----------------------------------------------------------------- general */

    private val generalIcons: Map<String, (IconPainter) -> Unit> = hashMapOf(
        "Select" to {
            // Same seven points twice. The fill uses the painter's fg, read at draw time, and the
            // outline uses Ui.PANEL.
            it.poly(it.fg, 6f, 2.5f, 6f, 19.5f, 10f, 15.5f, 13f, 22f, 16f, 20.8f, 13f, 14.5f, 18.5f, 14.5f)
            it.spoly(Ui.PANEL, 1f, 6f, 2.5f, 6f, 19.5f, 10f, 15.5f, 13f, 22f, 16f, 20.8f, 13f, 14.5f, 18.5f, 14.5f)
        },
        "Move" to {
            // Both axes use it.fg and cross at (12, 12). The arrowhead angles follow the ends: 0
            // at the top, 180 at the bottom, 270 at the left and 90 at the right.
            val m = 0xFF4CB050.toInt(); val r = 0xFFE5484D.toInt()
            it.line(12f, 3f, 12f, 21f, it.fg, 2f); it.line(3f, 12f, 21f, 12f, it.fg, 2f)
            it.arrowHead(12f, 3f, 0f, 3f, m); it.arrowHead(12f, 21f, 180f, 3f, m)
            it.arrowHead(3f, 12f, 270f, 3f, r); it.arrowHead(21f, 12f, 90f, 3f, r)
        },
        "Scale" to {
            // The arrowhead sits at (20.5, 3.5), half a unit past the line's end at (20, 4), along
            // the same 45° direction.
            val lv = 0xFF3B8BEB.toInt()
            it.srect(3f, 9f, 15f, 21f, it.fg, 1.8f, 1f)
            it.line(10f, 14f, 20f, 4f, lv, 2f)
            it.arrowHead(20.5f, 3.5f, 45f, 3f, lv)
        },
        "Rotate" to {
            // A 280° sweep from 200° leaves an 80° gap. The arrowhead at (5, 9.5) uses 200°, the
            // same value as the arc's start angle.
            val lv = 0xFF3B8BEB.toInt()
            it.arc(4f, 4f, 20f, 20f, 200f, 280f, it.fg, 2.2f)
            it.arrowHead(5f, 9.5f, 200f, 3.2f, lv)
            it.circle(12f, 12f, 2f, lv)
        },
        "Part_Block" to part,
        "Part" to part,
        "Part_Sphere" to {
            // Base disc, a lighter disc offset up and to the left, then 0x22000000, a low-alpha
            // color that fits in an Int, offset down and to the right.
            val lv = 0xFFA6A5A9.toInt()
            it.circle(12f, 12f, 9f, lv)
            it.circle(9.5f, 9f, 4.5f, 0xFFDCDCDE.toInt())
            it.circle(13.5f, 14.5f, 4.5f, 0x22000000)
        },
        "Part_Cylinder" to {
            // The rect spans the body. The 0.1-wide arc and the 180° pie share the bottom box (5,
            // 15)–(19, 21), and a 360° pie fills the top box (5, 4)–(19, 10).
            it.rect(5f, 7f, 19f, 18f, 0xFFA6A5A9.toInt())
            it.arc(5f, 15f, 19f, 21f, 0f, 180f, 0xFF7D7C81.toInt(), 0.1f)
            it.pie(5f, 15f, 19f, 21f, 0f, 180f, 0xFFA6A5A9.toInt())
            it.pie(5f, 4f, 19f, 10f, 0f, 360f, 0xFFDCDCDE.toInt())
        },
        "Part_Wedge" to {
            // The same coordinates as "WedgePart", kept here as a separate lambda.
            val t = 0xFFA6A5A9.toInt()
            it.poly(t, 3f, 20f, 21f, 20f, 21f, 5f)
            it.poly(0xFFDCDCDE.toInt(), 3f, 20f, 21f, 5f, 21f, 8.5f, 6.5f, 20f)
        },
        "Part_CornerWedge" to {
            // The same coordinates as "CornerWedgePart", kept here as a separate lambda.
            val t = 0xFFA6A5A9.toInt()
            it.poly(t, 3f, 20f, 12f, 3f, 12f, 20f)
            it.poly(0xFF7D7C81.toInt(), 12f, 3f, 21f, 20f, 12f, 20f)
        },
        "Spawn" to instanceIcons["SpawnLocation"]!!,
        "InsertObject" to {
            // A rounded outline with two 10-long strokes that cross at (12, 12).
            it.srect(3f, 3f, 21f, 21f, it.fg, 1.6f, 3f)
            it.line(12f, 7f, 12f, 17f, 0xFF4CB050.toInt(), 2.4f)
            it.line(7f, 12f, 17f, 12f, 0xFF4CB050.toInt(), 2.4f)
        },
        "Anchor" to {
            // A ring at (12, 5) sits above a stroke from y = 7 to 20. A crossbar runs at y = 10,
            // and a 140° arc starts at 20°.
            it.ring(12f, 5f, 2.2f, it.fg, 1.8f)
            it.line(12f, 7f, 12f, 20f, it.fg, 2f); it.line(8f, 10f, 16f, 10f, it.fg, 2f)
            it.arc(4f, 10f, 20f, 21f, 20f, 140f, it.fg, 2f)
        },
        "Group" to {
            // An outline, then two size-4.5 cubes centered at (8.5, 10) and (15.5, 13.5).
            val g = 0xFF3B8BEB.toInt()
            it.srect(2.5f, 2.5f, 21.5f, 21.5f, g, 1.4f, 2f)
            it.cube(8.5f, 10f, 4.5f); it.cube(15.5f, 13.5f, 4.5f)
        },
        "Union" to {
            // Each shape is drawn once in g, then smaller in cut. The circle goes from 6.5 to 4.6,
            // and the rect is inset by 2 to (5, 9)–(13, 17). The last rect covers (9, 9)–(15, 15),
            // where the inner rect and inner circle meet.
            val g = 0xFF3B8BEB.toInt(); val cut = 0xFF8EC9F5.toInt()
            it.rect(3f, 7f, 15f, 19f, g, 1.5f)
            it.circle(15f, 10f, 6.5f, g)
            it.circle(15f, 10f, 4.6f, cut)
            it.rect(5f, 9f, 13f, 17f, cut, 1f)
            it.rect(9f, 9f, 15f, 15f, cut)
        },
        "Intersect" to {
            // The two outlines overlap exactly in x 9–15, y 7–15, and the final rect fills that
            // overlap.
            val lv = 0xFFA6A5A9.toInt()
            it.srect(3f, 7f, 15f, 19f, lv, 1.4f, 1.5f)
            it.srect(9f, 3f, 21f, 15f, lv, 1.4f, 1.5f)
            it.rect(9f, 7f, 15f, 15f, 0xFF3B8BEB.toInt(), 0.5f)
        },
        "Negate" to {
            // The white stroke from x = 12 to 18 at y = 10 passes through the circle's center at
            // (15, 10).
            val lv = 0xFFA6A5A9.toInt()
            it.rect(3f, 7f, 15f, 19f, lv, 1.5f)
            it.circle(15f, 10f, 6.5f, 0xFFE76A8C.toInt())
            it.circle(15f, 10f, 4.6f, 0xFFF4A3B8.toInt())
            it.line(12f, 10f, 18f, 10f, W, 1.8f)
        },
        "Separate" to {
            // A rect and a circle in sel, a short stroke between them, and a base line along y =
            // 21.
            val lv = 0xFFA6A5A9.toInt(); val sel = 0xFF3B8BEB.toInt()
            it.rect(2.5f, 9f, 11f, 18f, sel, 1.5f)
            it.circle(17f, 8f, 5f, sel)
            it.line(9f, 6f, 14f, 13f, lv, 1.4f)
            it.pline(lv, 1.4f, 4f, 21f, 12f, 21f)
        },
        "BoxSelect" to {
            // An outline, a small rect inside it, then a white stroke from (14, 13) to (19, 18).
            val g = 0xFF3B8BEB.toInt()
            it.srect(3f, 5f, 21f, 19f, g, 1.5f, 1f)
            it.rect(7f, 9f, 13f, 15f, 0xFFA6A5A9.toInt(), 1f)
            it.pline(W, 1.6f, 14f, 13f, 19f, 18f)
        },
        "Ungroup" to {
            // Two cubes, with a stroke from (4, 20) to (20, 4) drawn across both.
            it.cube(7f, 9f, 4.5f); it.cube(17f, 15f, 4.5f)
            it.line(4f, 20f, 20f, 4f, 0xFFE5484D.toInt(), 1.6f)
        },
        "Duplicate" to {
            // Two boxes of equal size, offset by 6 in x and y. The second is drawn after the first
            // and overlaps its lower right.
            val a = 0xFF7D7C81.toInt(); val b = 0xFF8EC9F5.toInt()
            it.box(3f, 3f, 15f, 15f, 0xFFDCDCDE.toInt(), a)
            it.box(9f, 9f, 21f, 21f, b, 0xFF1F5FB0.toInt())
        },
        "Delete" to {
            // Body, lid and handle share one color. Three white strokes at x = 9.5, 12 and 14.5
            // sit inside the body from y = 10 to 18.
            val r = 0xFFE5484D.toInt()
            it.rect(6f, 7f, 18f, 21f, r, 1.5f)
            it.rect(4f, 4.5f, 20f, 7f, r, 1f)
            it.rect(9.5f, 2.5f, 14.5f, 4.5f, r, 0.8f)
            for (x in listOf(9.5f, 12f, 14.5f)) it.line(x, 10f, x, 18f, W, 1.2f)
        },
        "ZoomTo" to { it.magnifier(it.fg); it.circle(10f, 10f, 2f, 0xFF3B8BEB.toInt()) },
        "FindAll" to { it.magnifier(it.fg) },
        "Move_P" to {
            // i = 0..3 gives lines at 4, 9.33, 14.66 and 19.99 in both directions. The dot at
            // (14.7, 9.3) sits on the crossing of the third vertical line and the second
            // horizontal line.
            for (i in 0..3) {
                it.line(4f + i * 5.33f, 3f, 4f + i * 5.33f, 21f, Ui.DIM, 1f)
                it.line(3f, 4f + i * 5.33f, 21f, 4f + i * 5.33f, Ui.DIM, 1f)
            }
            it.circle(14.7f, 9.3f, 2.6f, 0xFF3B8BEB.toInt())
        },
        "Rotate_P" to {
            // The arc box (−4, 12)–(12, 28) is centered at (4, 20), where the two strokes meet,
            // with radius 8. The −50° start and 50° sweep place the arc between them.
            it.line(4f, 20f, 20f, 20f, it.fg, 1.8f)
            it.line(4f, 20f, 16f, 6f, it.fg, 1.8f)
            it.arc(-4f, 12f, 12f, 28f, -50f, 50f, 0xFF3B8BEB.toInt(), 2f)
        },
        "Color" to {
            // A disc with five dots. The last dot uses Ui.PANEL, so it follows that color rather
            // than a fixed one.
            it.circle(12f, 12f, 9.5f, 0xFFE8D5B0.toInt())
            it.circle(8f, 8f, 2.2f, 0xFFE5484D.toInt()); it.circle(13.5f, 6.5f, 2.2f, 0xFFF2C230.toInt())
            it.circle(17.5f, 11f, 2.2f, 0xFF3B8BEB.toInt()); it.circle(8f, 14f, 2.2f, 0xFF4CB050.toInt())
            it.circle(14f, 16.5f, 2.5f, Ui.PANEL)
        },
        "Material" to {
            // For arc i, the box narrows by 1.5 per side and its top drops by 3, while the bottom
            // stays at 30. For i = 3 the box is (7.5, 15)–(16.5, 30).
            it.circle(12f, 12f, 9.5f, 0xFF9C7A54.toInt())
            for (i in 0..3) it.arc(3f + i * 1.5f, 6f + i * 3f, 21f - i * 1.5f, 30f, 225f, 90f, 0xFF7A5A38.toInt(), 1.3f)
            it.circle(8.5f, 8.5f, 2.5f, 0x44FFFFFF)
        },
        "Surface" to {
            // Each Pair in the list is destructured into x and y for a radius-1.1 dot over the
            // cube.
            val lv = 0xFF7D7C81.toInt()
            it.cube(12f, 12f, 9f)
            for ((x, y) in listOf(12f to 6.5f, 8.5f to 8.3f, 15.5f to 8.3f, 12f to 10f)) it.circle(x, y, 1.1f, lv)
        },
        "Cleanup" to {
            // The larger poly is drawn first, then a second poly that shares its corners (4, 15)
            // and (11, 22). A base line uses it.fg.
            it.poly(0xFFE5484D.toInt(), 4f, 15f, 13f, 6f, 20f, 13f, 11f, 22f)
            it.poly(0xFFF5B7B9.toInt(), 4f, 15f, 8f, 11f, 15f, 18f, 11f, 22f)
            it.line(2f, 22f, 22f, 22f, it.fg, 1.4f)
        },
        "CommandBar" to {
            // A frame, a three-point stroke from (6, 9) through (9, 12) to (6, 15), and a white
            // stroke at y = 15.
            val frame = 0xFF4A4F57.toInt()
            it.rect(2f, 4f, 22f, 20f, frame, 2f)
            it.pline(0xFF4CB050.toInt(), 1.8f, 6f, 9f, 9f, 12f, 6f, 15f)
            it.line(11f, 15f, 16f, 15f, W, 1.8f)
        },
        "Explorer" to {
            // A rect at the top, then a vertical stroke at x = 6. Two horizontal branches at y =
            // 12.5 and 18.5 lead to the two rects on the right.
            it.rect(3f, 3f, 9f, 8f, 0xFFF2C230.toInt(), 1f)
            it.line(6f, 8f, 6f, 18.5f, it.fg, 1.4f)
            it.line(6f, 12.5f, 11f, 12.5f, it.fg, 1.4f); it.line(6f, 18.5f, 11f, 18.5f, it.fg, 1.4f)
            it.rect(11f, 10f, 20f, 15f, 0xFF3B8BEB.toInt(), 1f)
            it.rect(11f, 16f, 20f, 21f, 0xFFA6A5A9.toInt(), 1f)
        },
        "Properties" to {
            // Rows sit at y = 4.5, 9.5, 14.5 and 19.5. Each value bar spans y ± 1.6, and only row
            // i = 1 gets the first color.
            for (i in 0..3) {
                val y = 4.5f + i * 5f
                it.line(3f, y, 9f, y, it.fg, 1.5f)
                it.rect(11f, y - 1.6f, 21f, y + 1.6f, if (i == 1) 0xFF3B8BEB.toInt() else 0xFFA6A5A9.toInt(), 1f)
            }
        },
        "Toolbox" to {
            // The body, a handle arc whose box reaches down into the body, a band at y 12–13.5,
            // and a clasp over that band.
            val b = 0xFFE5484D.toInt()
            it.rect(2f, 8f, 22f, 20f, b, 2f)
            it.arc(8f, 3f, 16f, 11f, 180f, 180f, it.fg, 2f)
            it.rect(2f, 12f, 22f, 13.5f, 0xFFB5383C.toInt())
            it.rect(10f, 11f, 14f, 15f, 0xFFF2C230.toInt(), 0.8f)
        },
        "Output" to {
            // Three strokes in different colors with ends at x = 15, 18 and 12.
            val frame = 0xFF4A4F57.toInt()
            it.rect(2f, 3f, 22f, 21f, frame, 2f)
            it.line(5f, 8f, 15f, 8f, W, 1.4f)
            it.line(5f, 12f, 18f, 12f, 0xFFF2C230.toInt(), 1.4f)
            it.line(5f, 16f, 12f, 16f, 0xFFFF7A7A.toInt(), 1.4f)
        },
        "SwitchWindows" to {
            // it.fg is read once into lv, and the outline and both dividers use it.
            val lv = it.fg
            it.srect(2.5f, 3.5f, 21.5f, 20.5f, lv, 1.5f, 1.5f)
            it.line(9f, 3.5f, 9f, 20.5f, lv, 1.2f)
            it.line(9f, 12f, 21.5f, 12f, lv, 1.2f)
            it.rect(2.5f, 3.5f, 9f, 20.5f, 0x553B8BEB, 1.5f)
        },
        "Effects" to {
            // Same pattern as "SunRaysEffect" but with rays from radius 7 to 9.8. For i = 2 (90°),
            // cos is close to 0 and sin is 1, giving (12, 19)–(12, 21.8).
            val s = 0xFFF2C230.toInt()
            it.circle(12f, 12f, 4.5f, s)
            for (i in 0..7) {
                val a = Math.toRadians(i * 45.0)
                it.line(12f + cos(a).toFloat() * 7f, 12f + sin(a).toFloat() * 7f, 12f + cos(a).toFloat() * 9.8f, 12f + sin(a).toFloat() * 9.8f, s, 1.8f)
            }
        },
        "ViewSelector" to { it.cube(12f, 12f, 8f, 0xFF8EC9F5.toInt(), 0xFF3B8BEB.toInt(), 0xFF1F5FB0.toInt()) },
        "Fwd" to { it.poly(0xFF3B8BEB.toInt(), 3f, 5f, 12f, 12f, 3f, 19f); it.poly(0xFF3B8BEB.toInt(), 12f, 5f, 21f, 12f, 12f, 19f) },
        "Fly" to {
            // A 180° arc, then a stroke from (12, 14) to (17, 8), with a dot over the stroke's
            // start.
            it.arc(3f, 5f, 21f, 23f, 180f, 180f, it.fg, 2.2f)
            it.line(12f, 14f, 17f, 8f, 0xFFE5484D.toInt(), 2.2f)
            it.circle(12f, 14f, 1.8f, it.fg)
        },
        "ManagePlugins" to {
            // The same three calls as the instance "Plugin" entry, kept here as a separate lambda.
            val g = 0xFF3B8BEB.toInt()
            it.rect(4f, 7f, 18f, 21f, g, 2f)
            it.circle(11f, 6.5f, 3f, g); it.circle(18.5f, 14f, 3f, g)
        },
        "PluginsFolder" to {
            // A 300° sweep from 30° leaves a 60° gap. The arrowhead at (18.8, 8) uses angle 160.
            it.arc(4f, 4f, 20f, 20f, 30f, 300f, it.fg, 2.2f)
            it.arrowHead(18.8f, 8f, 160f, 3f, it.fg)
        },
        "Place" to {
            // A rect, then a five-point poly inside it and a radius-2 circle at (16, 7).
            it.rect(3f, 3f, 21f, 21f, 0xFF4CB050.toInt(), 2f)
            it.poly(0xFF2E8B57.toInt(), 5f, 19f, 10f, 9f, 14f, 15f, 16f, 12f, 19f, 19f)
            it.circle(16f, 7f, 2f, 0xFFF2C230.toInt())
        },
        "Settings" to { it.gear(12f, 12f, 8f, it.fg, Ui.PANEL) },
        "Open" to {
            // The back poly spans y 5–10. The front poly spans y 10–20 and reaches x = 23 on its
            // top edge.
            val a = 0xFFD9A520.toInt(); val b = 0xFFF2C230.toInt()
            it.poly(a, 2f, 5f, 9f, 5f, 11f, 7f, 20f, 7f, 20f, 10f, 2f, 10f)
            it.poly(b, 2f, 20f, 5f, 10f, 23f, 10f, 20f, 20f)
        },
        "Save" to {
            // The body, then a white rect at the top containing a small rect in the body color,
            // then a lighter rect at the bottom.
            val g = 0xFF3B8BEB.toInt()
            it.rect(3f, 3f, 21f, 21f, g, 2f)
            it.rect(7f, 3f, 17f, 9f, W, 0.5f); it.rect(13.5f, 4f, 15.5f, 8f, g)
            it.rect(6f, 13f, 18f, 21f, 0xFFF1F3F6.toInt(), 0.5f)
        },
        "Back" to { it.line(20f, 12f, 5f, 12f, it.fg, 2.2f); it.arrowHead(4f, 12f, 270f, 3.5f, it.fg) },
        "History" to {
            // A 300° sweep from 120°, an arrowhead at (4.5, 16), and a two-segment stroke that
            // meets at (12, 12).
            it.arc(3f, 3f, 21f, 21f, 120f, 300f, it.fg, 2f)
            it.arrowHead(4.5f, 16f, 200f, 3f, it.fg)
            it.pline(it.fg, 1.8f, 12f, 7f, 12f, 12f, 15.5f, 14f)
        },
        "Download" to {
            // The shaft ends at y = 15 and the arrowhead sits at (12, 16) with angle 180. The
            // four-point stroke draws three sides of a tray below it.
            val ink = 0xFF3B8BEB.toInt()
            it.line(12f, 3f, 12f, 15f, ink, 2.4f); it.arrowHead(12f, 16f, 180f, 4f, ink)
            it.pline(it.fg, 2f, 3f, 15f, 3f, 21f, 21f, 21f, 21f, 15f)
        },
        "Publish" to {
            // The white shaft runs from y = 19 up to 10, and the arrowhead at y = 9 uses angle 0,
            // the same angle as the top end in "Move".
            val c = 0xFF3B8BEB.toInt()
            it.cloud(12f, 13f, 8.5f, c); it.line(12f, 19f, 12f, 10f, W, 2.2f); it.arrowHead(12f, 9f, 0f, 3.5f, W)
        },
        "Cloud" to { it.cloud(12f, 13f, 8.5f, 0xFF3B8BEB.toInt()) },
        "Account" to { val a = 0xFF3B8BEB.toInt(); it.circle(12f, 12f, 10f, a); it.person(12f, 13.5f, 9f, W) },
        "Home" to {
            // A triangle with its top at (12, 3), a body rect from y = 11 that overlaps the
            // triangle's base at 11.5, and a door rect at x 10–14.
            val a = 0xFF3B8BEB.toInt()
            it.poly(a, 2.5f, 11.5f, 12f, 3f, 21.5f, 11.5f)
            it.rect(5f, 11f, 19f, 21f, 0xFF8EC9F5.toInt(), 1f)
            it.rect(10f, 14.5f, 14f, 21f, 0xFF1F5FB0.toInt(), 0.6f)
        },
        "Shared" to {
            // Two radius-7 discs at x = 8.5 and 15.5 overlap by 0.5 units, each with a white
            // person shape.
            it.circle(8.5f, 12f, 7f, 0xFF2BB3A6.toInt()); it.person(8.5f, 13f, 6.5f, W)
            it.circle(15.5f, 12f, 7f, 0xFF3B8BEB.toInt()); it.person(15.5f, 13f, 6.5f, W)
        },
        "Info" to {
            val b = 0xFF3B8BEB.toInt()
            // A white dot at (12, 7.2) above a white bar at x 10.8–13.2, both on a radius-10 disc.
            it.circle(12f, 12f, 10f, b); it.circle(12f, 7.2f, 1.5f, W); it.rect(10.8f, 10f, 13.2f, 17.5f, W, 0.8f)
        },
        "Video" to {
            // A rounded rect, then a white triangle with its tip at (16, 12).
            it.rect(2f, 5f, 22f, 19f, 0xFFE5484D.toInt(), 5f)
            it.poly(W, 10f, 8.5f, 16f, 12f, 10f, 15.5f)
        },
        "Theme" to {
            // The disc and ring use it.fg. The 180° pie from −90° in Ui.PANEL covers half the disc
            // between them.
            it.circle(12f, 12f, 9f, it.fg)
            it.pie(3f, 3f, 21f, 21f, -90f, 180f, Ui.PANEL)
            it.ring(12f, 12f, 9f, it.fg, 1.4f)
        },
        "HideWindows" to {
            // Four three-point strokes, each with its corner on a point of the square (6, 6)–(18,
            // 18) and arms 4 long.
            it.srect(3f, 3f, 21f, 21f, it.fg, 1.4f, 2f)
            it.pline(0xFF3B8BEB.toInt(), 2f, 6f, 10f, 6f, 6f, 10f, 6f)
            it.pline(0xFF3B8BEB.toInt(), 2f, 14f, 6f, 18f, 6f, 18f, 10f)
            it.pline(0xFF3B8BEB.toInt(), 2f, 6f, 14f, 6f, 18f, 10f, 18f)
            it.pline(0xFF3B8BEB.toInt(), 2f, 14f, 18f, 18f, 18f, 18f, 14f)
        },
        "ShowWindows" to {
            // Three 0x66-alpha rects: two side bands x 3–8 and 16–21, and a bottom band x 8–16
            // from y = 15.
            it.srect(3f, 3f, 21f, 21f, it.fg, 1.4f, 2f)
            it.rect(3f, 3f, 8f, 21f, 0x663B8BEB, 2f)
            it.rect(16f, 3f, 21f, 21f, 0x663B8BEB, 2f)
            it.rect(8f, 15f, 16f, 21f, 0x663B8BEB)
        },
        "RunScript" to { val g = 0xFF4CB050.toInt(); it.poly(g, 6f, 4f, 20f, 12f, 6f, 20f) },
        "Play" to { val g = 0xFF4CB050.toInt(); it.poly(g, 6f, 3.5f, 20f, 12f, 6f, 20.5f) },
        "Stop" to { val g = 0xFFE5484D.toInt(); it.rect(5f, 5f, 19f, 19f, g, 2f) },
        "Undo" to { it.arc(5f, 6f, 20f, 21f, 180f, 230f, it.fg, 2.2f); it.arrowHead(5.5f, 11.5f, 0f, 3.2f, it.fg) },
        "Redo" to { it.arc(4f, 6f, 19f, 21f, 130f, 230f, it.fg, 2.2f); it.arrowHead(18.5f, 11.5f, 0f, 3.2f, it.fg) },
        "SelectAll" to {
            // Two outlines that overlap in (11, 11)–(13, 13), with a three-point stroke inside the
            // second.
            it.srect(3f, 3f, 13f, 13f, it.fg, 1.5f, 1.5f)
            it.srect(11f, 11f, 21f, 21f, 0xFF3B8BEB.toInt(), 1.5f, 1.5f)
            it.pline(0xFF3B8BEB.toInt(), 1.6f, 13.5f, 16f, 15.5f, 18f, 18.5f, 14f)
        },
        "CollapseAll" to { it.srect(3f, 3f, 21f, 21f, it.fg, 1.5f, 2f); it.line(7f, 12f, 17f, 12f, it.fg, 2.2f) },
        "ScriptAnalysis" to {
            // A page shape and a three-point stroke from (9.5, 13) through (12, 16) to (17, 9.5),
            // both in g.
            val g = 0xFF4CB050.toInt()
            it.page(g)
            it.pline(g, 2.2f, 9.5f, 13f, 12f, 16f, 17f, 9.5f)
        },
        "Audio" to { it.speaker(0xFF3B8BEB.toInt()) },
        "Mesh" to instanceIcons["MeshPart"]!!,
        "Decal" to instanceIcons["Decal"]!!,
        "Model" to model,
        "Plugin" to instanceIcons["Plugin"]!!,
        "Link" to { it.chain(it.fg) },
        "Pin" to { it.circle(12f, 8f, 5f, 0xFFE5484D.toInt()); it.line(12f, 12f, 12f, 21f, it.fg, 1.8f) },
        "Copy" to {
            // The fg outline comes first. The filled rect and its outline share the bounds (9,
            // 8)–(21, 21) and are drawn after it.
            it.srect(3f, 3f, 14f, 16f, it.fg, 1.5f, 1.5f)
            it.rect(9f, 8f, 21f, 21f, 0xFF8EC9F5.toInt(), 1.5f)
            it.srect(9f, 8f, 21f, 21f, 0xFF3B8BEB.toInt(), 1.4f, 1.5f)
        },
        "Cut" to {
            // Two rings at y = 17.5, and two strokes that cross between them, running from y = 15
            // up to y = 3.
            it.ring(7f, 17.5f, 3.2f, it.fg, 1.8f); it.ring(17f, 17.5f, 3.2f, it.fg, 1.8f)
            it.line(9f, 15f, 17f, 3f, it.fg, 1.8f); it.line(15f, 15f, 7f, 3f, it.fg, 1.8f)
        },
        "Paste" to {
            // A board, a clip rect overlapping its top edge, a sheet, and two rules at y = 12 and
            // 15.5.
            it.rect(4f, 4f, 20f, 22f, 0xFFB98A4E.toInt(), 2f)
            it.rect(8.5f, 2.5f, 15.5f, 6.5f, 0xFFA6A5A9.toInt(), 1f)
            it.rect(7f, 8f, 17f, 20f, 0xFFF1F3F6.toInt(), 1f)
            it.line(9f, 12f, 15f, 12f, 0xFF7D7C81.toInt(), 1.2f); it.line(9f, 15.5f, 15f, 15.5f, 0xFF7D7C81.toInt(), 1.2f)
        },
        "Lock" to {
            // The arc spans x 7–17, and two short strokes continue its ends down to y = 11. The
            // body rect starts at y = 10.5, with a dot at (12, 15.5).
            val steel = 0xFFF2C230.toInt()
            it.arc(7f, 3f, 17f, 15f, 180f, 180f, it.fg, 2.2f)
            it.line(7f, 9f, 7f, 11f, it.fg, 2.2f); it.line(17f, 9f, 17f, 11f, it.fg, 2.2f)
            it.rect(4.5f, 10.5f, 19.5f, 21f, steel, 2f)
            it.circle(12f, 15.5f, 1.8f, 0xFF4A4F57.toInt())
        },
        "Collisions" to {
            // Two boxes, with the second one higher. A small triangle from (12, 2) to y = 6.5 sits
            // above them.
            it.box(2.5f, 9f, 11.5f, 18f, 0xFFDCDCDE.toInt(), 0xFF7D7C81.toInt())
            it.box(12.5f, 6f, 21.5f, 15f, 0xFF8EC9F5.toInt(), 0xFF1F5FB0.toInt())
            it.poly(0xFFF2C230.toInt(), 12f, 2f, 13.5f, 6.5f, 10.5f, 6.5f)
        },
    )

    /* ----------------------------------------------------------------- ui */

    private val uiIcons: Map<String, (IconPainter) -> Unit> = hashMapOf(
        "CloseWidget" to {
            // Two fg strokes cross at (12, 12), each with a length of 12 per axis.
            it.line(6f, 6f, 18f, 18f, it.fg, 2f)
            it.line(18f, 6f, 6f, 18f, it.fg, 2f)
        },
        "Float" to {
            // Two outlines of the same 13-unit size, offset by (4, −4). The second is drawn in a
            // fixed color.
            it.srect(4f, 7f, 17f, 20f, it.fg, 1.5f, 1.5f)
            it.srect(8f, 3f, 21f, 16f, 0xFF3B8BEB.toInt(), 1.5f, 1.5f)
        },
        "Grip" to {
            // x ∈ {9, 15} and y ∈ {6, 12, 18} give six dots of radius 1.6 in Ui.DIM.
            for (x in listOf(9f, 15f)) for (y in listOf(6f, 12f, 18f)) it.circle(x, y, 1.6f, Ui.DIM)
        },
    )
}
