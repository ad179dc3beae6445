/*
 * Caches decoded meshes by asset id, using `ready` for parsed meshes, `bad` for failed ones and
 * `pending` for those in flight. `get` asks `AssetFetcher` for the bytes. If they are not there
 * yet, it registers, once, a listener that bumps `epoch` when fetches settle. Otherwise it queues
 * a parse on one background thread, falling back to reading the bytes as a model that references a
 * mesh. Every finished decode clears `pending`, bumps `epoch` and notifies `listeners`, so callers
 * poll `get` again on change.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.net.AssetFetcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Background decode of fetched meshes, cached by asset id. */
object MeshLoader {
    @Volatile var epoch = 0
        private set
    /**
     * Ensures the fetch listener is registered only once, however many ids are waiting.
     */
    @Volatile private var waiting = false

    private val ready = ConcurrentHashMap<Long, MeshData>()
    private val bad = ConcurrentHashMap.newKeySet<Long>()
    private val pending = ConcurrentHashMap.newKeySet<Long>()
    private val pool = Executors.newSingleThreadExecutor()

    /** Decoded geometry if already parsed; otherwise requests the asset, queues
     *  a background decode and returns null — we bump [epoch] when that
     *  fetch or decode settles so callers retry. */
    fun get(id: Long): MeshData? {
        ready[id]?.let { return it }
        if (id in bad || !pending.add(id)) return null  // failed, or in flight
        // A decode may have finished between the checks above and pending.add, so both are checked again.
        ready[id]?.let { pending.remove(id); return it }
        if (id in bad) { pending.remove(id); return null }
        val bytes = AssetFetcher.request(id)
        // The bytes are not fetched yet. Dropping the id from `pending` lets the next `get`
        // request it again.
        if (bytes == null) {
            pending.remove(id)
            if (!waiting) {
                waiting = true
                // bump epoch when a fetch settles so callers retry
                AssetFetcher.listeners.add { done ->
                    if (!ready.containsKey(done) && done !in bad) epoch++
                }
            }
            return null
        }
        pool.execute {
            try {
                val data = try {
                    RbxMesh.parse(bytes)
                } catch (e: Exception) {
                    // the asset may be a model holding a part that references the mesh
                    meshInsideModel(id, bytes) ?: throw e
                }
                ready[id] = data
            } catch (e: Exception) {
                bad.add(id)
                // Only an `UnsupportedMesh` whose message starts with "not a" is kept quiet; every
                // other failure is logged.
                if (e !is RbxMesh.UnsupportedMesh || !(e.message ?: "").startsWith("not a"))
                    OutputLog.warn("Mesh $id: ${e.message ?: e}")
            } finally {
                // Runs on success or failure, so the id never stays stuck in `pending`.
                pending.remove(id); epoch++
                listeners.forEach { it(id) }
            }
        }
        return null
    }
    /**
     * Since `get` returns null both while loading and after failure, this tells a permanent
     * failure apart.
     */
    fun isBad(id: Long) = id in bad

    /** Reads [bytes] as a model and parses the first mesh referenced by one of
     *  its instances that points at a different asset. */
    private fun meshInsideModel(id: Long, bytes: ByteArray): MeshData? {
        // An unreadable model returns null, so the caller rethrows the original mesh parse error.
        val doc = try { RbxFile.read(bytes) } catch (e: Exception) { return null }
        for (r in doc.roots)
            // Each root is checked before its descendants, and the first instance with a usable
            // mesh reference wins.
            for (i in listOf(r) + r.descendants()) {
                val inner = AssetFetcher.idOf(PartData.meshContent(i)) ?: continue
                // Skips references back to this same asset. A failed parse of the inner mesh
                // yields null, which also rethrows the original error.
                if (inner != id)
                    return try { RbxMesh.parse(AssetFetcher.load(inner)) } catch (_: Exception) { null }
            }
        return null
    }

    /** Fired once per settled decode, with the asset id. */
    val listeners = java.util.concurrent.CopyOnWriteArrayList<(Long) -> Unit>()
}
