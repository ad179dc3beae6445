/*
 * Serves asset bytes and decoded bitmaps without blocking callers. request and image return what
 * is cached and otherwise queue work on a three-thread pool, then notify listeners with the id so
 * callers ask again. Raw bytes persist as files under the app cache, while bitmaps live in a
 * byte-bounded memory LRU. init must run first: until then there is no disk path and every
 * download throws. Pending sets stop duplicate loads, and failure timestamps throttle retries.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import com.obrirel.mobilestudiotest.format.RbxFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** On-demand Roblox asset bytes/images with a persistent cache. */
object AssetFetcher {
    private var app: Context? = null
    private var dir: File? = null
    private val pool = Executors.newFixedThreadPool(3)
    private val pending = ConcurrentHashMap.newKeySet<Long>()
    private val failed = ConcurrentHashMap<Long, Long>()  // id -> last failed attempt
    private val errors = ConcurrentHashMap<Long, String>()// id -> why it failed

    /** Notified with the asset id whenever an asset or image finishes loading in the background. */
    val listeners = CopyOnWriteArrayList<(Long) -> Unit>()

    // Decoded-image memory cache bounded by bytes, not entry count:
    // at most 48 MB or an eighth of the max heap, whichever is smaller.
    private val bitmaps = object : android.util.LruCache<Long, android.graphics.Bitmap>(
        minOf(48L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // Sizes are counted in bytes to match the byte limit passed to the constructor. For
        // example, a 256×256 ARGB_8888 bitmap counts 262144.
        override fun sizeOf(key: Long, value: android.graphics.Bitmap) = value.byteCount
    }
    /**
     * These are image-side counterparts of pending and failed, kept apart so a decode failure
     * never throttles raw byte requests for the same id.
     */
    private val imagePending = ConcurrentHashMap.newKeySet<Long>()
    private val imageFailed = ConcurrentHashMap<Long, Long>()
    /** Bumps whenever a newly-decoded image lands in [bitmaps], so callers can tell
     *  when cached images have changed. */
    @Volatile var imageEpoch = 0
        private set

    /**
     * Only the first call takes effect. The application context is kept so that no activity is
     * held.
     */
    fun init(ctx: Context) {
        if (app != null) return
        app = ctx.applicationContext
        dir = File(ctx.cacheDir, "assets").apply { mkdirs() }
    }

    /**
     * This is null before init, which makes every caller skip the disk cache.
     */
    private fun file(id: Long) = dir?.let { File(it, "$id.bin") }

    /** Cached bytes, or fetch in background and return null for now. */
    fun request(id: Long): ByteArray? {
        val f = file(id)
        // A read error on an existing file yields null without scheduling a fetch.
        if (f != null && f.isFile) return try { f.readBytes() } catch (_: Exception) { null }
        // don't re-fetch a known failure, but retry after ~90 s so a fixed endpoint
        // or new cookie can recover.
        val ft = failed[id]
        // For example, after a failure at t=0, calls before t=90000 ms return null, and a call at
        // 90001 ms schedules again.
        if (ft != null && System.currentTimeMillis() - ft < 90_000L) return null
        // add returns false while a load is queued, so concurrent callers share one download.
        if (!pending.add(id)) return null
        pool.execute {
            try {
                load(id)
                // Listeners run on a pool thread and only after success. A failure is recorded
                // without notifying.
                for (l in listeners) l.invoke(id)
            } catch (e: Exception) {
                failed[id] = System.currentTimeMillis()
                errors[id] = e.message ?: e.toString()
            } finally { pending.remove(id) }
        }
        return null
    }

    fun isCached(id: Long) = file(id)?.isFile == true

    /** Local path of a disk-cached asset's bytes, or null if not fetched yet. */
    fun cacheFile(id: Long): String? = file(id)?.takeIf { it.isFile }?.path

    /** Why an asset failed to load (the last exception message), if it did. */
    fun lastError(id: Long): String? = errors[id]

    /** Blocking: cached bytes, or download + cache. Call off the main thread. */
    fun load(id: Long): ByteArray {
        val f = file(id)
        if (f != null && f.isFile) return f.readBytes()
        val c = app ?: error("AssetFetcher.init not called")
        val data = RobloxApi.downloadAsset(c, id)
        // Bytes are written to a .tmp file and renamed, so a reader checking isFile never sees a
        // half-written file. A failed write still returns the downloaded data.
        if (f != null) try { val tmp = File(f.path + ".tmp"); tmp.writeBytes(data); tmp.renameTo(f) } catch (_: Exception) {}
        // Success clears any earlier failure stamp and message.
        failed.remove(id); errors.remove(id); return data
    }

    /** Decoded image if ready, else schedules a background load. Handles both
     *  plain image ids and Model assets, which resolve to a referenced texture
     *  by scanning the .rbxm. */
    fun image(id: Long): android.graphics.Bitmap? {
        bitmaps.get(id)?.let { return it }
        // skip known failures, but retry after ~90 s so a transient error
        // or a cookie added later can recover.
        val f = imageFailed[id]
        if (f != null && System.currentTimeMillis() - f < 90_000L) return null
        if (!imagePending.add(id)) return null
        pool.execute {
            try {
                val bmp = loadImage(id)
                // The epoch is bumped only for a successful decode. A null result counts as a
                // failure and starts the 90 s back-off.
                if (bmp != null) { bitmaps.put(id, bmp); synchronized(this@AssetFetcher) { imageEpoch++ }; for (l in listeners) l.invoke(id) }
                else imageFailed[id] = System.currentTimeMillis()
            } catch (_: Exception) { imageFailed[id] = System.currentTimeMillis() }
            finally { imagePending.remove(id) }
        }
        return null
    }
    /** True once a background load of this image has failed and it isn't cached. */
    fun imageFailed(id: Long) = imageFailed.containsKey(id) && bitmaps.get(id) == null

    /** Decoded image loaded on the calling thread. Call off the main thread. */
    fun imageBlocking(id: Long): android.graphics.Bitmap? {
        bitmaps.get(id)?.let { return it }
        return try {
            // This runs on the calling thread and ignores the pending and failure records, so it
            // may decode an id a background load is also handling.
            loadImage(id)?.also { bitmaps.put(id, it); synchronized(this@AssetFetcher) { imageEpoch++ } }
        } catch (_: Exception) { null }
    }

    private fun loadImage(id: Long, depth: Int = 0): android.graphics.Bitmap? {
        val data = load(id)
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size)?.let { return it }
        // depth counts hops through model assets, so at most two references are followed. For
        // example, model → model → image decodes, but a third wrapper returns null.
        if (depth > 1) return null

        // Not an image → it's a Model/asset wrapper. Find a referenced texture id.
        val doc = try { RbxFile.read(data) } catch (_: Exception) { return null }
        for (root in doc.roots) {
            for (node in listOf(root) + root.descendants()) {
                // For each node, root first, properties are tried in this order, and
                // self-references are skipped.
                for (prop in listOf("ShirtTemplate", "PantsTemplate", "Graphic", "Texture", "TextureId", "Image", "ColorMap")) {
                    val ref = ImageLoader.assetId(node.get(prop)?.toString()) ?: continue
                    // The first reference to a different id is returned even if it fails to load.
                    // No later candidate is tried.
                    if (ref != id) return loadImage(ref, depth + 1)
                }
            }
        }
        return null
    }

    /** Asset id a Roblox content URI points at, if any. */
    fun idOf(content: Any?): Long? = ImageLoader.assetId(content?.toString())
}
