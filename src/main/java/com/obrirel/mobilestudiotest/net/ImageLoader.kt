/*
 * Turns image content strings into bitmaps, with a byte-sized memory cache, an on-disk cache and a
 * network fetch. get and getKey answer only from memory; on a miss they hand the key to a
 * four-thread pool, which tries the disk file first. If the disk misses, a url key is downloaded
 * directly, while an asset key goes into a short-lived batch that asks RobloxApi for thumbnail
 * urls and then downloads each one. Each success stores the bitmap, bumps epoch and notifies
 * listeners, and each failure records a time that blocks retries. init must run first for the disk
 * cache to be used.
 */
package com.obrirel.mobilestudiotest.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Loads Roblox image assets (rbxassetid://123, id= urls, plain ids) and
 * Roblox-hosted image urls into Bitmaps, with a memory and a disk cache.
 */
object ImageLoader {
    /**
     * Set only by init; until then diskFile returns null and every load goes to the network.
     */
    private lateinit var cacheDir: File
    /**
     * The budget is in bytes because sizeOf returns byteCount, e.g. a 256 MB heap gives 25.6 MB,
     * while a 512 MB heap gives 51.2 MB and is capped at 40 MB.
     */
    private val mem = object : LruCache<String, Bitmap>(
        // roughly 10% of available memory for image bitmaps, up to a cap
        Math.min(40 * 1024 * 1024L, Runtime.getRuntime().maxMemory() / 10).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Keys with a load in flight; since add returns false for a key already present, only one load
     * per key is queued until done, fail or the empty-url branch removes it.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /** Failed keys -> time failed, so a bad asset can be retried after a while. */
    private val failed = ConcurrentHashMap<String, Long>()
    /**
     * Shared by disk reads, url downloads and the batch timer, which sleeps on one of these
     * threads.
     */
    private val pool = Executors.newFixedThreadPool(4)

    /**
     * Asset ids waiting for a thumbnail lookup; being a set, repeated ids collapse into one
     * request.
     */
    private val idQueue = ConcurrentHashMap.newKeySet<Long>()
    @Volatile private var batchScheduled = false

    /** Bumped whenever a new bitmap lands. */
    @Volatile var epoch = 0
        private set
    /**
     * Each listener is called on a pool thread with the key of every newly loaded bitmap.
     */
    val listeners = CopyOnWriteArrayList<(key: String) -> Unit>()

    fun init(ctx: Context) {
        if (!::cacheDir.isInitialized) {
            // Only the first context is used; later calls leave the directory unchanged.
            cacheDir = File(ctx.cacheDir, "img").apply { mkdirs() }
        }
    }

    // ---- key extraction ----
    private val idRx = listOf(
        Regex("rbxassetid://(\\d+)", RegexOption.IGNORE_CASE),
        Regex("[?&]id=(\\d+)", RegexOption.IGNORE_CASE),
        Regex("^\\s*(\\d+)\\s*$"),
        Regex("rbxthumb://.*id=(\\d+)", RegexOption.IGNORE_CASE),
    )

    /**
     * The -1 sentinel lets lookups that found no id be cached too.
     */
    private val idMemo = ConcurrentHashMap<String, Long>() // -1 == no asset id

    /** Extract a Roblox asset id from a content string, or null. Memoized. */
    fun assetId(content: String?): Long? {
        if (content.isNullOrBlank()) return null
        idMemo[content]?.let { return if (it < 0) null else it }
        val id = parseId(content)
        // The whole memo is dropped at once, so every string is parsed again afterwards.
        if (idMemo.size > 50_000) idMemo.clear() // keep the memo bounded
        idMemo[content] = id ?: -1L
        return id
    }

    private fun parseId(content: String): Long? {
        // rbxasset:// paths are local resources; only rbxassetid:// carries an asset id.
        if (content.startsWith("rbxasset://", true) && !content.startsWith("rbxassetid://", true))
            return null
        for (r in idRx) r.find(content)?.let { return it.groupValues[1].toLongOrNull() }
        return null
    }

    fun keyFor(content: String?): String? {
        if (content.isNullOrBlank()) return null
        // An asset id wins over the url form, so an https url containing id=55 becomes "asset:55"
        // and is resolved through the thumbnail batch instead of being downloaded as given.
        assetId(content)?.let { id ->
            // Memoized so a key string isn't allocated on every call.
            return keyMemo.getOrPut(id) { "asset:$id" }
        }
        if (content.startsWith("http://", true) || content.startsWith("https://", true))
            return "url:$content"
        return null
    }

    private val keyMemo = ConcurrentHashMap<Long, String>()

    /** Cached image if ready, else null and triggers a background load. */
    fun get(content: String?): Bitmap? = keyFor(content)?.let { getKey(it) }

    /** Cached image for a precomputed key (skips key construction on the hot path). */
    fun getKey(key: String): Bitmap? {
        mem.get(key)?.let { return it }
        // A failed key is not retried until a minute has passed.
        val f = failed[key]; if (f != null && System.currentTimeMillis() - f < 60_000L) return null
        // The disk read runs off the caller's thread; until it finishes, callers keep getting
        // null.
        if (pending.add(key)) pool.execute { loadFromDisk(key) }
        return null
    }

    /** Non-scheduling cache probe. */
    fun peekKey(key: String): Bitmap? = mem.get(key)

    private fun diskFile(key: String): File? {
        if (!::cacheDir.isInitialized) return null
        // The file name is the SHA-1 of the key as 40 hex characters, so the ':' and '/' in url
        // keys never reach the file system.
        val h = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(cacheDir, "$h.png")
    }

    private fun loadFromDisk(key: String) {
        val f = diskFile(key)
        if (f != null && f.isFile) {
            // A file that cannot be decoded falls through to the network as if it were missing.
            val bmp = try { BitmapFactory.decodeFile(f.path) } catch (_: Throwable) { null }
            if (bmp != null) { done(key, bmp); return }
        }
        when {
            key.startsWith("url:") -> fetchUrl(key, key.removePrefix("url:"))
            key.startsWith("asset:") -> {
                idQueue.add(key.removePrefix("asset:").toLong()); scheduleBatch()
            }
            else -> fail(key)
        }
    }

    private fun scheduleBatch() {
        if (batchScheduled) return
        batchScheduled = true
        pool.execute {
            Thread.sleep(80) // small window to coalesce batch (80ms)
            batchScheduled = false
            // At most 100 ids go out per request, e.g. with 230 queued this takes 100 and the
            // rescheduled batches take the next 100 and then 30.
            val ids = idQueue.toList().take(100).also { idQueue.removeAll(it.toSet()) }
            if (idQueue.isNotEmpty()) scheduleBatch()
            if (ids.isEmpty()) return@execute
            try {
                val urls = RobloxApi.thumbnailUrls(ids, "420x420")
                for (id in ids) {
                    val u = urls[id]
                    val k = "asset:$id"
                    when {
                        // A missing entry counts as a failure and is blocked for a minute.
                        u == null -> fail(k)
                        u.isEmpty() -> {  // no url yet: allow a retry after about five seconds.
                            pending.remove(k)
                            failed[k] = System.currentTimeMillis() - 55_000L
                        }
                        else -> pool.execute { fetchUrl(k, u) }
                    }
                }
            } catch (_: Exception) { ids.forEach { fail("asset:$it") } }
        }
    }

    private fun fetchUrl(key: String, url: String) {
        try {
            // Only images from Roblox hosts are loaded.
            val host = try { URL(url).host.lowercase() } catch (_: Exception) { "" }
            // A url that cannot be parsed gives an empty host, which is rejected here.
            if (!WebPermissions.isRobloxHost(host)) throw IOException("not a Roblox image")
            val bytes = Http.get(url, maxBytes = 8 * 1024 * 1024)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw Exception("bad image")
            // A failed disk write is ignored, and the bitmap is still delivered.
            diskFile(key)?.let { try { it.writeBytes(bytes) } catch (_: Exception) {} }
            done(key, bmp)
        } catch (_: Exception) { fail(key) }
    }

    private fun done(key: String, b: Bitmap) {
        // Readers can compare epoch with a saved value to tell whether any bitmap arrived since
        // they last looked.
        mem.put(key, b); epoch++; pending.remove(key)
        listeners.forEach { it(key) }
    }
    /**
     * Records the time so that getKey refuses this key for the next 60 seconds.
     */
    private fun fail(key: String) { pending.remove(key); failed[key] = System.currentTimeMillis() }
}
