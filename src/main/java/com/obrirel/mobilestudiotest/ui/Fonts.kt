/*
 * Resolves a typeface plus fake-bold and italic flags for rendering text, starting from either an
 * explicit font family, weight and style or a numeric legacy font index. init must be called with
 * an AssetManager first; until then every bundled lookup yields null and the system sans-serif is
 * used instead. `of` reads an instance's font properties and turns a legacy index into a family,
 * weight and italic triple through fromEnum. It then hands that to forFamily, which normalises the
 * name and dispatches to familyOne, weighted or sourceSans. Those load bundled files through
 * asset, which caches typefaces by file stem, while `of` caches the finished Face per key; both
 * caches are guarded by synchronized blocks.
 */
package com.obrirel.mobilestudiotest.ui

import android.content.res.AssetManager
import android.graphics.Typeface
import android.os.Build
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.FontValue
import com.obrirel.mobilestudiotest.model.Instance
import kotlin.math.abs

// Maps every catalogued font family onto the TTFs bundled in assets/fonts,
// falling back to the system sans-serif when a file is missing or unknown.
object Fonts {
    /**
     * The caller applies fakeBold and italic on top of typeface; fakeBold is true when the chosen
     * file is lighter than a requested bold weight.
     */
    class Face(val typeface: Typeface, val fakeBold: Boolean, val italic: Boolean)

    /**
     * Null until init runs, so asset returns null for every name before then.
     */
    private var assets: AssetManager? = null
    /**
     * Keyed by asset file stem such as "Montserrat-Bold", so families that share a file, like
     * gotham and montserrat, share one Typeface object.
     */
    private val cache = HashMap<String, Typeface>()
    /**
     * Keyed by either a FontValue or a legacy index, and holds the fully resolved Face that `of`
     * returns.
     */
    private val faceCache = HashMap<Any, Face>()

    /**
     * Does not clear either cache, so typefaces already loaded are kept.
     */
    fun init(manager: AssetManager) { assets = manager }

    /**
     * The check, the load and the store all run under one lock, so two threads cannot both create
     * the same typeface; a failed load is not stored and is tried again on the next call.
     */
    private fun asset(name: String): Typeface? {
        synchronized(cache) {
            cache[name]?.let { return it }
            // A missing manager or any exception from createFromAsset, such as a missing file,
            // returns null without caching anything.
            val created = try { assets?.let { Typeface.createFromAsset(it, "fonts/$name.ttf") } } catch (e: Exception) { null } ?: return null
            cache[name] = created
            return created
        }
    }

    /**
     * From API 28 the numeric weight is used, clamped so that 50 becomes 100 and 1000 becomes 900;
     * earlier releases only have style bits, so weights of 600 or more map to BOLD and lighter
     * ones to normal.
     */
    private fun system(weight: Int, italic: Boolean): Typeface =
        if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.SANS_SERIF, weight.coerceIn(100, 900), italic)
        else Typeface.create(Typeface.SANS_SERIF, (if (weight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))

    // Single-cut families: use the one file for every weight; fake bold
    // whenever a bold weight is requested.
    private fun familyOne(weight: Int, italic: Boolean, file: String): Face =
        asset(file)?.let { Face(it, weight >= 600, italic) }
            ?: Face(system(weight, italic), false, italic)

    // Families with several static cuts: pick the nearest by weight.
    private fun weighted(weight: Int, italic: Boolean, files: List<Pair<Int, String>>): Face {
        // minByOrNull keeps the first of equal distances, so for Montserrat a weight of 600 is 100
        // from both 500 and 700 and picks Montserrat-Medium.
        val nearest = files.minByOrNull { abs(it.first - weight) }!!
        // When the file is missing, the system face already carries the weight, so no fake bold is
        // requested.
        val tf = asset(nearest.second) ?: return Face(system(weight, italic), false, italic)
        // Fake bold applies only when bold is asked for and the cut is lighter than 600: weight
        // 600 on Medium (500) fakes it, while weight 800 on Nunito picks Nunito-Bold (700) and
        // does not.
        return Face(tf, weight >= 600 && nearest.first < 600, italic)
    }

    fun forFamily(familyRaw: String, weight: Int, italic: Boolean): Face {
        // Strips any path and extension and lowercases, so "fonts/Montserrat.ttf" and "MONTSERRAT"
        // both match "montserrat".
        val fam = familyRaw.substringAfterLast('/').substringBefore('.').lowercase()
        // Some names reuse another family's files (gotham and gothamssm use Montserrat, zekton
        // uses Michroma, guru uses Fondamento, balthazar and accanthisadfstd use Merriweather,
        // highwaygothic uses RobotoCondensed). roboto, notosans, buildersans and unknown names go
        // straight to the system face. luckiestguy and fredokaone ignore the requested weight and
        // never fake bold, and legacyarial forces weight 700.
        return when (fam) {
            "patrickhand" -> familyOne(weight, italic, "PatrickHand")
            "amaticsc" -> familyOne(weight, italic, "AmaticSC")
            "robotomono" -> familyOne(weight, italic, "RobotoMono")
            "fondamento" -> familyOne(weight, italic, "Fondamento")
            "michroma" -> familyOne(weight, italic, "Michroma")
            "luckiestguy" -> Face(asset("LuckiestGuy") ?: system(900, italic), false, italic)
            "comicneue" -> familyOne(weight, italic, "ComicNeue")
            "buildersans" -> Face(system(weight, italic), false, italic)
            "montserrat" -> weighted(weight, italic, listOf(400 to "Montserrat-Regular", 500 to "Montserrat-Medium", 700 to "Montserrat-Bold", 900 to "Montserrat-Black"))
            "specialelite" -> familyOne(weight, italic, "SpecialElite")
            "gotham" -> weighted(weight, italic, listOf(400 to "Montserrat-Regular", 500 to "Montserrat-Medium", 700 to "Montserrat-Bold", 900 to "Montserrat-Black"))
            "merriweather" -> familyOne(weight, italic, "Merriweather")
            "sourcesans" -> sourceSans(weight, italic)
            "nunito" -> weighted(weight, italic, listOf(400 to "Nunito", 700 to "Nunito-Bold"))
            "oswald" -> familyOne(weight, italic, "Oswald")
            "fredokaone" -> Face(asset("FredokaOne") ?: system(700, italic), false, italic)
            "robotocondensed" -> weighted(weight, italic, listOf(400 to "RobotoCondensed", 700 to "RobotoCondensed-Bold"))
            "roboto" -> Face(system(weight, italic), false, italic)
            "grenzegotisch" -> familyOne(weight, italic, "GrenzeGotisch")
            "ubuntu" -> weighted(weight, italic, listOf(400 to "Ubuntu", 700 to "Ubuntu-Bold"))
            "zekton" -> familyOne(weight, italic, "Michroma")
            "pressstart2p" -> familyOne(weight, italic, "PressStart2P")
            "bangers" -> familyOne(weight, italic, "Bangers")
            "titilliumweb" -> weighted(weight, italic, listOf(400 to "TitilliumWeb", 700 to "TitilliumWeb-Bold"))
            "inconsolata" -> familyOne(weight, italic, "Inconsolata")
            "josefinsans" -> familyOne(weight, italic, "JosefinSans")
            "guru" -> familyOne(weight, italic, "Fondamento")
            "jura" -> familyOne(weight, italic, "Jura")
            "arial", "arimo", "legacyarial" -> weighted(if (fam == "legacyarial") 700 else weight, italic, listOf(400 to "Arimo-Regular", 700 to "Arimo-Bold"))
            "kalam" -> familyOne(weight, italic, "Kalam")
            "comicneueangular" -> familyOne(weight, italic, "ComicNeue")
            "sourcesanspro" -> sourceSans(weight, italic)
            "indieflower" -> familyOne(weight, italic, "IndieFlower")
            "permanentmarker" -> familyOne(weight, italic, "PermanentMarker")
            "creepster" -> familyOne(weight, italic, "Creepster")
            "highwaygothic" -> weighted(weight, italic, listOf(400 to "RobotoCondensed", 700 to "RobotoCondensed-Bold"))
            "balthazar" -> familyOne(weight, italic, "Merriweather")
            "denkone" -> familyOne(weight, italic, "DenkOne")
            "notosans" -> Face(system(weight, italic), false, italic)
            "gothamssm" -> weighted(weight, italic, listOf(400 to "Montserrat-Regular", 500 to "Montserrat-Medium", 700 to "Montserrat-Bold", 900 to "Montserrat-Black"))
            "accanthisadfstd" -> familyOne(weight, italic, "Merriweather")
            "sarpanch" -> familyOne(weight, italic, "Sarpanch")
            else -> Face(system(weight, italic), false, italic)
        }
    }

    // Source Sans Pro has separate static weights + italic.
    private fun sourceSans(weight: Int, italic: Boolean): Face {
        // An italic request skips the weighted cuts and uses the single italic file, faking bold
        // at weight 600 or more.
        if (italic) return familyOne(weight, true, "SourceSans-Italic")
        // A weight of 500 is 100 from both 400 and 600, and the tie resolves to SourceSans-Regular
        // because it is listed first.
        return weighted(weight, false, listOf(300 to "SourceSans-Light", 400 to "SourceSans-Regular", 600 to "SourceSans-Semibold", 700 to "SourceSans-Bold"))
    }

    // Map a FontEnum value (the legacy font index) to family/weight/italic.
    private fun fromEnum(index: Int): Triple<String, Int, Boolean> = when (index) {
        // Index 0 resolves to Arimo-Bold, because forFamily also forces 700 for legacyarial; any
        // index outside 0..51 gives the same triple as index 3.
        0 -> Triple("LegacyArial", 700, false)
        1 -> Triple("Arial", 400, false)
        2 -> Triple("Arial", 700, false)
        3 -> Triple("SourceSansPro", 400, false)
        4 -> Triple("SourceSansPro", 700, false)
        5 -> Triple("SourceSansPro", 300, false)
        6 -> Triple("SourceSansPro", 400, true)
        7 -> Triple("AccanthisADFStd", 400, false)
        8 -> Triple("Merriweather", 400, false)
        9 -> Triple("ComicNeueAngular", 700, false)
        10 -> Triple("Inconsolata", 400, false)
        11 -> Triple("HighwayGothic", 400, false)
        12 -> Triple("Zekton", 400, false)
        13 -> Triple("PressStart2P", 400, false)
        14 -> Triple("Guru", 400, false)
        15 -> Triple("Balthazar", 400, false)
        16 -> Triple("SourceSansPro", 600, false)
        17 -> Triple("GothamSSm", 400, false)
        18 -> Triple("GothamSSm", 500, false)
        19 -> Triple("GothamSSm", 700, false)
        20 -> Triple("GothamSSm", 900, false)
        21 -> Triple("AmaticSC", 400, false)
        22 -> Triple("Bangers", 400, false)
        23 -> Triple("Creepster", 400, false)
        24 -> Triple("DenkOne", 400, false)
        25 -> Triple("Fondamento", 400, false)
        26 -> Triple("FredokaOne", 400, false)
        27 -> Triple("GrenzeGotisch", 400, false)
        28 -> Triple("IndieFlower", 400, false)
        29 -> Triple("JosefinSans", 400, false)
        30 -> Triple("Jura", 400, false)
        31 -> Triple("Kalam", 400, false)
        32 -> Triple("LuckiestGuy", 400, false)
        33 -> Triple("Merriweather", 400, false)
        34 -> Triple("Michroma", 400, false)
        35 -> Triple("Nunito", 400, false)
        36 -> Triple("Oswald", 400, false)
        37 -> Triple("PatrickHand", 400, false)
        38 -> Triple("PermanentMarker", 400, false)
        39 -> Triple("Roboto", 400, false)
        40 -> Triple("RobotoCondensed", 400, false)
        41 -> Triple("RobotoMono", 400, false)
        42 -> Triple("Sarpanch", 400, false)
        43 -> Triple("SpecialElite", 400, false)
        44 -> Triple("TitilliumWeb", 400, false)
        45 -> Triple("Ubuntu", 400, false)
        46 -> Triple("BuilderSans", 400, false)
        47 -> Triple("BuilderSans", 500, false)
        48 -> Triple("BuilderSans", 700, false)
        49 -> Triple("BuilderSans", 800, false)
        50 -> Triple("Arimo", 400, false)
        51 -> Triple("Arimo", 700, false)
        else -> Triple("SourceSansPro", 400, false)
    }

    fun of(instance: Instance): Face {
        val ff = instance.get("FontFace") as? FontValue
        // The key falls back from a FontFace value with a non-empty family, to the Font enum value,
        // to 3, so an instance with neither property resolves to SourceSansPro at weight 400.
        val key: Any = ff?.takeIf { it.family.isNotEmpty() } ?: (instance.get("Font") as? EnumValue)?.value ?: 3
        // The Face is resolved while the lock is held, so concurrent callers with the same key get
        // the same cached Face object.
        synchronized(faceCache) {
            faceCache[key]?.let { return it }
            // Only style 1 counts as italic; every other style value renders upright.
            val face = if (ff != null && ff.family.isNotEmpty())
                forFamily(ff.family, ff.weight, ff.style == 1)
            else {
                val (fam, w, italic) = fromEnum(key as Int)
                forFamily(fam, w, italic)
            }
            // Later calls with an equal key return this Face without touching forFamily or asset
            // again.
            faceCache[key] = face
            return face
        }
    }
}
