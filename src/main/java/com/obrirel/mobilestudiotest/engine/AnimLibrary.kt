/*
 * Fetches, parses and caches animation clips away from the calling thread. get() returns a cached
 * clip at once; on a miss it queues one load per id on a single worker thread and returns null.
 * The load puts the result into clips or failed. Because all three sets are concurrent, callers
 * can poll get() from any thread without starting duplicate loads.
 */
package com.obrirel.mobilestudiotest.engine

import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.net.AssetFetcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Loads animation assets by id in the background and caches the clips;
 * ids that failed to load are remembered and not retried.
 */
object AnimLibrary {
    private val clips = ConcurrentHashMap<Long, AnimClip>()
    private val failed = ConcurrentHashMap.newKeySet<Long>()
    private val pending = ConcurrentHashMap.newKeySet<Long>()
    private val pool = Executors.newSingleThreadExecutor()

    /** null while loading or after a failed load. */
    fun get(id: Long): AnimClip? {
        clips[id]?.let { return it }
        // A false result from pending.add means a load is already queued; ids in failed are never
        // retried.
        if (id in failed || !pending.add(id)) return null
        // A load may have finished between the cache check and pending.add, so both are checked again.
        clips[id]?.let { pending.remove(id); return it }
        if (id in failed) { pending.remove(id); return null }
        pool.execute {
            try {
                val doc = RbxFile.read(AssetFetcher.load(id))
                // Each root and its descendants are searched, and the first KeyframeSequence found
                // is used.
                val seq = doc.roots.flatMap { listOf(it) + it.descendants() }
                    .firstOrNull { it.className == "KeyframeSequence" }
                val clip = seq?.let { AnimClip.from(it) }
                if (clip != null) clips[id] = clip else failed += id
            } catch (e: Exception) {
                failed += id
            } finally {
                // pending is cleared after clips or failed is updated, so a poll between the two
                // cannot start a second load.
                pending.remove(id)
            }
        }
        return null
    }

    fun failed(id: Long) = id in failed
    fun fromInstance(seq: Instance) = AnimClip.from(seq)
}
