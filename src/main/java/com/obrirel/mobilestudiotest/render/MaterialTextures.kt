/*
 * Maps material enum values to photo names, chooses between the modern and pre2022 asset sets by
 * which photos actually exist, and decodes the colour and normal JPGs on one background thread. A
 * request that is not yet cached queues a decode and returns null. The finished texture lands in
 * `ready`, and a failed one lands in `failed`. Either way `epoch` is bumped so callers know to ask
 * again. `init` must run first: until then `get` and `surfaces` return null. The shared surface
 * atlas is decoded separately, once, on the calling thread.
 */
package com.obrirel.mobilestudiotest.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Material textures: photo maps (colour + normal) from the bundled
 *  materials/ asset pack, decoded in the background. */
object MaterialTextures {
    /**
     * Bumped after every texture load settles, whether it succeeded or failed. A caller that sees
     * it change should call `get` again.
     */
    @Volatile var epoch = 0
        private set
    /**
     * Set only by `init`; while null, no asset lookup or decode can happen.
     */
    private var app: Context? = null

    /**
     * Either bitmap may be null, but the loader never stores one with both null. `studsPerTile` is
     * the span one photo tile covers.
     */
    class MatTex(val color: Bitmap?, val normal: Bitmap?, val studsPerTile: Float)

    // enum value -> photo name
    private val names = mapOf(
        256 to "plastic",
        512 to "wood", 528 to "woodplanks",
        784 to "marble", 788 to "basalt",
        800 to "slate", 804 to "crackedlava",
        816 to "concrete", 820 to "limestone",
        832 to "granite", 836 to "pavement",
        848 to "brick", 864 to "pebble",
        880 to "cobblestone", 896 to "rock",
        912 to "sandstone",
        1040 to "corrodedmetal", 1056 to "diamondplate",
        1072 to "foil", 1088 to "metal",
        1280 to "grass", 1284 to "leafygrass",
        1296 to "sand", 1312 to "fabric",
        1328 to "snow", 1344 to "mud", 1360 to "ground", 1376 to "asphalt",
        1392 to "salt",
        1536 to "ice", 1552 to "glacier", 1568 to "glass",
        2306 to "ceramictiles", 2307 to "clayrooftiles",
        2308 to "roofshingles", 2311 to "rubber")

    // pre2022 photos that are tiled over twice the usual stud span
    private val doubleTile = setOf("brick", "cobblestone", "grass", "marble", "woodplanks")

    /**
     * The first call wins, and only the application context is kept, so no Activity context is
     * held.
     */
    fun init(ctx: Context) { if (app == null) app = ctx.applicationContext }
    fun hasTexture(material: Int) = names.containsKey(material)

    /**
     * Caches whether each asset path exists; it is a plain map guarded by `synchronized` in
     * `exists`.
     */
    private val available = HashMap<String, Boolean>()
    private val ready = ConcurrentHashMap<String, MatTex>()
    /**
     * Ids queued or decoding; `add` returning false is what stops the same id being queued twice.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val failed = ConcurrentHashMap.newKeySet<String>()
    /**
     * A single thread, so decodes run one at a time in request order.
     */
    private val pool = Executors.newSingleThreadExecutor()

    private fun exists(path: String): Boolean = synchronized(available) {
        available.getOrPut(path) {
            // This return leaves `exists` before `getOrPut` stores anything, so a check made
            // before `init` is not cached and is retried later.
            val ctx = app ?: return false
            val dir = path.substringBeforeLast('/')
            // For "materials/modern/brick_c.jpg" this lists "materials/modern" and looks for
            // "brick_c.jpg". A null listing or an exception counts as missing.
            try { ctx.assets.list(dir)?.contains(path.substringAfterLast('/')) == true }
            catch (_: Exception) { false }
        }
    }

    /**
     * Returns (set, photo name), or null when the material has no photo in either set.
     */
    private fun pick(material: Int, modern: Boolean): Pair<String, String>? {
        val n = names[material] ?: return null
        // plastic only has a normal map, and only in the modern set
        if (n == "plastic") return if (modern && exists("materials/modern/plastic_n.jpg")) "modern" to n else null
        // prefer the set matching the project; a set missing a photo falls back to the other
        val prefer = if (modern) "modern" else "pre2022"
        val other = if (modern) "pre2022" else "modern"
        return when {
            // Only the colour map decides the set, because the normal map is optional at decode.
            // For example, brick with modern=false uses pre2022 if its colour photo is there,
            // otherwise modern.
            exists("materials/$prefer/${n}_c.jpg") -> prefer to n
            exists("materials/$other/${n}_c.jpg") -> other to n
            else -> null
        }
    }

    /**
     * Never blocks on decoding: it returns a cached texture or null.
     */
    fun get(material: Int, modern: Boolean): MatTex? {
        val (set, n) = pick(material, modern) ?: return null
        // An id such as "modern/brick" keys all three caches and is also the asset path prefix.
        val id = "$set/$n"
        ready[id]?.let { return it }
        // Failed ids are never retried. A false `add` means a decode is already in flight.
        if (id in failed || !pending.add(id)) return null
        val ctx = app ?: return null
        pool.execute {
            try {
                val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                // Plastic skips the colour map. For other materials, an undecodable colour photo
                // throws, so the id ends in `failed`.
                val c = if (n == "plastic") null else
                    ctx.assets.open("materials/$id" + "_c.jpg").use { BitmapFactory.decodeStream(it, null, opts) }
                        ?: error("bad image")
                // The normal map is optional: a missing file or a decode error yields null.
                val nm = try {
                    ctx.assets.open("materials/$id" + "_n.jpg").use { BitmapFactory.decodeStream(it, null, opts) }
                } catch (_: Exception) { null }
                // Only plastic can reach this with no colour map, so plastic without a normal map
                // fails.
                if (c == null && nm == null) error("no maps")
                // Plastic tiles every 4 studs. The pre2022 brick photo spans 16 studs, while
                // modern brick spans 8.
                val spt = when {
                    n == "plastic" -> 4f
                    set == "pre2022" && n in doubleTile -> 16f
                    else -> 8f
                }
                ready[id] = MatTex(c, nm, spt)
            } catch (_: Exception) {
                failed.add(id)
            } finally {
                // Runs on both outcomes, so `pending` is always cleared and waiters always see
                // `epoch` move.
                pending.remove(id)
                epoch++
            }
        }
        // The first request for an id always returns null; the texture arrives on a later call
        // after `epoch` changes.
        return null
    }

    // Shared surface atlas, decoded once on first request.
    private var surfaces: Bitmap? = null
    /**
     * Set before decoding, so a failed decode, or a call made before `init`, is never retried.
     */
    private var surfacesTried = false
    fun surfaces(): Bitmap? {
        if (!surfacesTried) {
            surfacesTried = true
            val ctx = app ?: return null
            surfaces = try {
                ctx.assets.open("materials/surfaces.png").use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                        // Keeps the atlas at its stored pixel size instead of scaling it for
                        // screen density.
                        inScaled = false
                    })
                }
            } catch (_: Exception) { null }
        }
        return surfaces
    }
}
