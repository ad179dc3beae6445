/*
 * Turns a PartOperation's baked mesh bytes into per-color vertex buffers, a flat triangle list and
 * a bounding box. The bytes come inline from MeshData2 or MeshData, or from the asset behind
 * AssetId. get is the only entry point: it derives a cache key, then either returns a finished
 * Data from ready or queues one build on the single-thread pool and returns null. The ready, bad
 * and pending sets are shared between the caller's thread and the pool. A key stays in pending
 * from queueing until build's finally removes it, by which point it is in ready or bad. epoch
 * rises after each job so a polling viewport redraws.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.core.OutputLog
import com.obrirel.mobilestudiotest.format.CsgMesh
import com.obrirel.mobilestudiotest.format.RbxFile
import com.obrirel.mobilestudiotest.model.BinaryString
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.SharedStr
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlin.text.Charsets

/**
 * Decodes the real geometry baked into a PartOperation (`MeshData` /
 * `MeshData2`, or the mesh behind its AssetId) and hands the viewport a
 * [Data] it can draw. Until decoding finishes — and for jobs that fail — the
 * union is drawn as a box instead.
 *
 * Decoding runs on a single background thread; results are cached by content
 * (bytes) or AssetId. Callers poll [get]; [epoch] is bumped when a job
 * finishes so they know to redraw.
 */
object UnionMeshes {

    /**
     * Stored in ready under key; center and size come from the min and max of the referenced
     * vertex positions, and each group's Int is the ARGB color with alpha forced to 0xFF.
     */
    class Data(
        val key: String,
        /** Per-color vertex buffers, 8 floats per vertex (position, normal, two zeros). */
        val groups: List<Pair<Int, FloatArray>>,
        val center: Vector3,
        val size: Vector3,
        /** Triangle positions, 9 floats per triangle. */
        val triangles: List<FloatArray>,
    )

    /**
     * Finished meshes by key; nothing here removes entries, so each key decodes once and is served
     * from here afterwards.
     */
    private val ready = ConcurrentHashMap<String, Data>()
    /**
     * Keys whose build threw; get returns null for them from then on, so those unions stay drawn
     * as boxes.
     */
    private val bad = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keys queued or running on the pool; get relies on add returning false to avoid queueing a
     * second job for the same key.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * One worker thread, so builds run one at a time in the order they were queued.
     */
    private val pool = Executors.newSingleThreadExecutor()

    /** Bumped whenever a background job lands or fails, or a fetched asset
     *  arrives without a decoded mesh, so the viewport knows to redraw. */
    @Volatile
    var epoch = 0
        private set

    /**
     * Set once the AssetFetcher listener is added, so later misses don't register another one.
     */
    @Volatile private var listening = false

    /**
     * A String only counts when longer than 16 chars and is taken as UTF-8; any result of 16 bytes
     * or fewer, such as an empty BinaryString, gives null.
     */
    private fun bytesOf(v: Any?): ByteArray? {
        val b = when (v) {
            is BinaryString -> v.bytes
            is SharedStr -> v.bytes
            is String -> if (v.length > 16) v.toByteArray(Charsets.UTF_8) else null
            else -> null
        }
        return if (b != null && b.size > 16) b else null
    }

    /** Does this PartOperation carry usable baked data? */
    fun isStored(p: Instance): Boolean =
        p.isA("PartOperation") &&
            p.className != "NegateOperation" &&
            p.children.none { it.isA("BasePart") }

    /**
     * The decoded mesh for [p], or null while it's processing (the viewport
     * draws a box meanwhile) or when its data is unusable.
     * Decoding is queued on the background thread.
     */
    fun get(p: Instance): Data? {
        // MeshData2 wins over MeshData when both hold more than 16 bytes; raw is the property
        // value object itself, which inlineKeys uses as its key.
        val raw = p.props["MeshData2"].takeIf { bytesOf(it) != null }
            ?: p.props["MeshData"].takeIf { bytesOf(it) != null }
        if (raw != null) {
            // Cache the key per value object so the bytes aren't hashed on
            // every call.
            val key = inlineKeys.getOrPut(raw) {
                // The key is size plus content hash, so parts with identical bytes share one
                // decode; for example, 1200 bytes with hash 42 give inline:1200:42.
                val b = bytesOf(raw)!!
                "inline:${b.size}:${b.contentHashCode()}"
            }
            ready[key]?.let { return it }
            // pending.add returns false when a job for this key is already queued, so this call
            // just waits for it.
            if (key in bad || !pending.add(key)) return null
            // A build may have finished between the checks above and pending.add, so both are checked again.
            ready[key]?.let { pending -= key; return it }
            if (key in bad) { pending -= key; return null }
            // The bytes are read now and captured by the job, so it decodes this snapshot even if
            // the property changes later.
            val bytes = bytesOf(raw)!!
            pool.execute { build(key, p.name) { bytes } }
            return null
        }
        val aid = AssetFetcher.idOf(p.props["AssetId"])
        if (aid != null) {
            val key = "asset:$aid"
            ready[key]?.let { return it }
            // Here pending is only checked and not added to, because the asset may not be
            // available yet and no job would be queued.
            if (key in bad || key in pending) return null
            // A null result means the asset isn't available yet; get returns null and runs again
            // after the listener below bumps epoch.
            val data = AssetFetcher.request(aid)
            if (data == null) {
                if (!listening) { listening = true
                    // Bumps epoch only for ids not yet decoded; the redraw makes get call request
                    // again, and that call queues the build.
                    AssetFetcher.listeners.add { id: Long ->
                        if (!ready.containsKey("asset:$id")) epoch++   // fetched asset arrived → redraw
                    }
                }
                return null
            }
            if (!pending.add(key)) return null
            ready[key]?.let { pending -= key; return it }
            if (key in bad) { pending -= key; return null }
            pool.execute { build(key, p.name) { meshDataFromAsset(data) } }
            return null
        }
        return null
    }

    /** Pull the MeshData payload out of a freshly fetched asset (either a raw
     *  CSG mesh or a model file holding MeshData). */
    private fun meshDataFromAsset(bytes: ByteArray): ByteArray {
        // A raw CSG mesh is used as is; any other bytes are parsed as a model file.
        if (CsgMesh.isCsgMesh(bytes)) return bytes
        val doc = RbxFile.read(bytes)
        // Visits each root and then its descendants, returning the first node's MeshData, or else
        // its MeshData2; nodes with neither fall through to continue.
        for (root in doc.roots) for (n in listOf(root) + root.descendants()) {
            return bytesOf(n.props["MeshData"]) ?: bytesOf(n.props["MeshData2"]) ?: continue
        }
        throw CsgMesh.CsgException("the union asset has no mesh")
    }

    /**
     * Runs on the pool. source is called inside try, so asset parsing errors also mark the key
     * bad. finally always clears pending and bumps epoch, even on failure, so the viewport stops
     * waiting.
     */
    private fun build(key: String, name: String, source: () -> ByteArray) {
        try {
            val m = CsgMesh.decode(source())
            ready[key] = toData(key, m)
        } catch (e: Exception) {
            bad += key
            OutputLog.warn("Union '$name' can't be shown (${e.message ?: e}); " +
                "it is drawn as a box.")
        } finally {
            pending -= key
            epoch++   // a job just finished → wake the viewport
        }
    }

    private fun toData(key: String, m: CsgMesh.Decoded): Data {
        val groups = LinkedHashMap<Int, ArrayList<Float>>()
        // Bounds start at the extreme floats, so the first vertex sets both min and max.
        var mn = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
        var mx = floatArrayOf(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val flatTris = ArrayList<FloatArray>()
        val pos = m.pos
        val nrm = m.nrm
        // Bounds over every referenced vertex.
        for (idx in m.indices) for (c in 0..2) {
            val v = pos[idx*3+c]
            if (v < mn[c]) mn[c] = v
            if (v > mx[c]) mx[c] = v
        }
        var t = 0
        // Steps three indices at a time; one or two leftover indices at the end are ignored.
        while (t + 2 < m.indices.size) {
            val ia = m.indices[t]; val ib = m.indices[t+1]; val ic = m.indices[t+2]
            t += 3
            // Force opaque alpha; triangles are grouped by their first vertex's color.
            val a = m.colors[ia] or (0xFF shl 24)
            val buf = groups.getOrPut(a) { ArrayList() }
            val tri = FloatArray(9); var k = 0
            for (idx in intArrayOf(ia, ib, ic)) {
                for (c in 0..2) {
                    val v = pos[idx*3+c]; buf.add(v); tri[k++] = v
                }
                var nx = nrm[idx*3]; var ny = nrm[idx*3+1]; var nz = nrm[idx*3+2]
                val l = kotlin.math.sqrt(nx*nx+ny*ny+nz*nz)
                // Normals are scaled to unit length; one shorter than 1e-6 is replaced by +Y
                // rather than divided by about zero.
                if (l > 1e-6f) { nx /= l; ny /= l; nz /= l } else { nx = 0f; ny = 1f; nz = 0f }
                // The two zeros pad each vertex to the 8-float stride that Data documents.
                buf.add(nx); buf.add(ny); buf.add(nz); buf.add(0f); buf.add(0f)
            }
            flatTris.add(tri)
        }
        // With no indices, mn stays above mx, so both collapse to zero and center and size come
        // out as zero vectors.
        if (mn[0] > mx[0]) { mn = floatArrayOf(0f,0f,0f); mx = floatArrayOf(0f,0f,0f) }
        return Data(
            key = key,
            groups = groups.map { (a, list) -> a to list.toFloatArray() },
            center = Vector3((mn[0]+mx[0])/2, (mn[1]+mx[1])/2, (mn[2]+mx[2])/2),
            size = Vector3(mx[0]-mn[0], mx[1]-mn[1], mx[2]-mn[2]),
            triangles = flatTris,
        )
    }

    // WeakHashMap so retired inline values drop out instead of keeping every
    // version ever seen; synchronized for access from several threads.
    private val inlineKeys = Collections.synchronizedMap(WeakHashMap<Any, String>())
}
