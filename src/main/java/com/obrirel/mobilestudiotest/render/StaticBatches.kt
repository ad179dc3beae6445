/*
 * Groups parts that have stayed unchanged into a world-space grid of chunks and bakes each chunk's
 * geometry into static GL vertex buffers that are already in world space, so many parts draw with
 * few calls. Each frame, update scans the part list and tracks every instance through a PartRec
 * stored on it. Stable, batchable parts join a chunk through join, and a changed part leaves its
 * chunk and marks it dirty. update then culls chunks, runs build on dirty in-range ones
 * nearest-first under a time budget, and releases idle or over-budget chunks through free. build
 * asks the Host for BatchSpecs and packs them with pack or packMesh into a shared scratch array
 * and direct buffer before upload; loose and visible hold only the latest update's result.
 */
package com.obrirel.mobilestudiotest.render

import android.opengl.GLES20
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Static-part batching. Parts that stay unchanged for [COOL] frames and that the
 * [Host] reports as batchable are grouped into world-space chunks of [CELL] units.
 * Each chunk bakes its members into one VBO per (tier, kind, texture) group, with
 * all vertices pre-transformed to world space.
 *
 * <p>[update] also culls chunks by per-tier distance and frustum (or by distance
 * to a shadow focus), rebuilds dirty chunks nearest-first under a wall-clock
 * budget, frees chunks that stay out of range for [UNLOAD_FRAMES] frames and
 * evicts idle chunks when the VBO byte total goes over the cap. Parts that are
 * not (yet) batched are collected in [loose] for the regular draw path.
 */
class StaticBatches(private val host: Host) {

  /** Everything instance-specific the batcher needs from the game. */
  interface Host {
    /**
     * Geometry + material for one part as a list of batch specs. Returns
     * null or empty when the part can't be batched; it then stays loose.
     */
    fun spec(p: Instance): List<BatchSpec>?
    /** Whether the part may be batched right now. */
    fun batchable(p: Instance): Boolean
    /**
     * Signature of the currently loaded textures. When it changes, built
     * chunks that had pending textures are rebuilt.
     */
    fun loadSignature(): Int
  }

  /** Per-instance bookkeeping so an edit to one part never rebuilds the chunk. */
  class PartRec(val gen: Int) {
    /**
     * Compared with the current frame to tell whether the part was in this frame's list. build and
     * the churn check treat an older value as a part that has gone.
     */
    var seen = 0              // last frame scanned
    var ver = 0               // last-seen Instance.version
    /**
     * update keeps the part loose while frame minus this value is below COOL. A fresh record gets
     * frame - COOL, so a part seen for the first time may join at once.
     */
    var changedFrame = -(1 shl 30) // frame of last version change
    var chunk: Chunk? = null  // chunk it currently belongs to (null = loose)
    /**
     * batchable caches host.batchable until the version changes or build finds no specs; known
     * says whether the cache holds a verdict.
     */
    var batchable = false     // cached verdict
    var known = false         // batchable flag valid
  }

  /** One batch draw: a VBO + vertex count + (tier, kind, texture). */
  class Batch(
    val vbo: Int, val count: Int,
    val tier: Int,            // 0 near, 1 mid, 2 far
    val kind: Int,            // 3 = mesh layout (7 ints/vertex), otherwise 10 ints/vertex
    val tex: TexBind?,
    val bytes: Int,           // VBO size, for the byte budget
  ) { val strideBytes get() = if (kind == 3) MESH_STRIDE_BYTES else STRIDE_BYTES }

  /** A built chunk: one VBO per (tier,kind,tex) group + member bookkeeping. */
  class Chunk(val key: Long) {
    /**
     * May hold duplicates and members that have since left. build prunes them by identity and by
     * PartRec.chunk and seen.
     */
    var parts = ArrayList<Instance>()   // members (stale entries skipped via PartRec.seen)
    var batches: List<Batch> = emptyList()
    var built = false
    var bytes = 0L
    // world-space AABB of baked members (for the cull)
    var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var z0 = Float.MAX_VALUE
    /**
     * The bounds start inverted, so the first grow sets both sides.
     */
    var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE; var z1 = -Float.MAX_VALUE
    /**
     * Highest LOD tier among the members. The cull uses it as the chunk's range, so one large
     * member keeps the whole chunk drawn out to that tier's range.
     */
    var maxTier = 0
    var lastInRange = 0       // frame it last passed the cull (unload-after-idle)
    var pendingTex = false    // any spec was still waiting on its texture
    var dirty = true                    // (re)build needed
    var dist = 0f                       // camera distance (build near-first)
    /**
     * Compared with host.loadSignature() so a chunk built with pending textures is rebuilt only
     * after the signature moves.
     */
    var texEpoch = -1                   // host.loadSignature() at last (re)build

    /**
     * Expands the box by a cube of half-extent r around the centre. Centre (10,0,0) with r = 2 on
     * an empty box gives x from 8 to 12.
     */
    fun grow(cx: Float, cy: Float, cz: Float, r: Float) {
      x0 = min(x0, cx - r); y0 = min(y0, cy - r); z0 = min(z0, cz - r)
      x1 = max(x1, cx + r); y1 = max(y1, cy + r); z1 = max(z1, cz + r)
    }
    /** Distance from a point to the chunk AABB (0 if inside). */
    fun distTo(p: Vector3): Float {
      // Per axis, the gap is positive only outside the box. With x0 = 0, x1 = 64 and p.x = 70, dx
      // = max(max(-70, 0), 6) = 6.
      val dx = max(max(x0 - p.x, 0f), p.x - x1); val dy = max(max(y0 - p.y, 0f), p.y - y1)
      val dz = max(max(z0 - p.z, 0f), p.z - z1)
      return sqrt(dx * dx + dy * dy + dz * dz)
    }
  }

  /**
   * Keyed by keyOf of the member's cell.
   */
  val chunks = HashMap<Long, Chunk>()
  val loose = ArrayList<Instance>()   // parts drawn through the regular path this frame
  val visible = ArrayList<Chunk>()    // chunks passing the cull this frame
  /**
   * A PartRec whose gen differs is treated as absent.
   */
  private var gen = 1                 // reset() bumps: orphaned PartRecs are replaced

  // One retained direct buffer (grown on demand, never shrunk) for VBO uploads.
  private var direct: ByteBuffer? = null

  // Frame passed to the last update().
  private var frame = 0
  /**
   * Starts at -1 so the first update runs the churn check, unless the caller passes -1.
   */
  private var lastListVersion = -1

  // VBO bytes currently held across all chunks (for the byte budget).
  var totalBytes = 0L
    /**
     * The sum of Chunk.bytes over built chunks. build adds to it and free subtracts from it.
     */
    private set

  // Per-build reusable pack scratch. Grown on demand, never shrunk.
  private var scratch = IntArray(3072 * 3 * STRIDE_INTS)

  // Byte order of the packed words.
  private val little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

  /**
   * Bumping gen invalidates every PartRec left on instances. The next update gives each part a
   * fresh record that may join immediately if the part is batchable.
   */
  fun reset(deleteBuffers: Boolean) {
    if (deleteBuffers) chunks.values.forEach { free(it) }
    chunks.clear(); visible.clear(); loose.clear()
    totalBytes = 0
    gen++
  }

  /** LOD tier for a part by its bounding radius. */
  private fun tierOf(radius: Float): Int =
    if (radius < 1.2f) 0 else if (radius < 5f) 1 else 2

  /**
   * Draw range for a tier, scaled by [detail] but never below the tier's
   * base range. The far tier is unlimited.
   */
  fun tierRange(tier: Int, detail: Float): Float {
    // Example with detail = 200: tier 0 gives max(240, 150) = 240, and tier 1 gives max(1000, 900)
    // = 1000. With detail = 100, tier 0 stays at its base of 150.
    return when (tier) {
      0 -> max(1.2f * detail, 150f)
      1 -> max(5f * detail, 900f)
      else -> Float.MAX_VALUE
    }
  }

  /** Chunk key from a world position (21 bits per axis). */
  private fun keyOf(x: Float, y: Float, z: Float): Long {
    // The cell index comes from floor division, and only its low 21 bits are kept. x = 130 gives
    // cell 2, and x = -1 gives cell -1, which masks to 0x1FFFFF. Cells 2^21 apart therefore share
    // a key.
    val cx = (floor(x / CELL)).toLong() and 0x1FFFFFL
    val cy = (floor(y / CELL)).toLong() and 0x1FFFFFL
    val cz = (floor(z / CELL)).toLong() and 0x1FFFFFL
    // The layout is x cell in bits 42 to 62, y cell in bits 21 to 41, and z cell in bits 0 to 20.
    return (cx shl 42) or (cy shl 21) or cz
  }

  /**
   * Scan the parts, cull the chunks, rebuild dirty chunks nearest-first under
   * the wall-clock [budgetNs] and run the memory-cap eviction. The first
   * build always runs so progress can't stall.
   */
  fun update(
    parts: List<Instance>, listVersion: Int, frame: Int, cam: Vector3, fr: Frustum,
    detail: Float, shadowAt: Vector3?, shadowR: Float,
    budgetNs: Long, maxBytes: Long,
  ) {
    this.frame = frame
    loose.clear(); visible.clear()
    // (re)scan: a changed part leaves its chunk; a part joins a chunk once it
    // has been unchanged for COOL frames and is batchable.
    for (p in parts) {
      // An existing record is reused only when its gen matches. A new record adopts the current
      // version, so it does not count as a change.
      val rec = (p.renderRec as? PartRec)?.takeIf { it.gen == gen } ?: PartRec(gen).also {
        p.renderRec = it; it.ver = p.version; it.changedFrame = frame - COOL
      }
      rec.seen = frame
      // A version change sends the part back to cooling and forgets the batchable verdict. Its old
      // chunk is only marked dirty here; build drops the stale entry later.
      if (rec.ver != p.version) {
        rec.ver = p.version; rec.changedFrame = frame; rec.known = false
        rec.chunk?.let { it.dirty = true; rec.chunk = null } // drop from old chunk; re-added when stable+batchable
      }
      if (rec.chunk == null) {
        // Example: a part changed at frame 100 stays loose through frame 144 and may join at frame
        // 145.
        if (frame - rec.changedFrame < COOL) { loose.add(p); continue }
        if (!rec.known) { rec.known = true; rec.batchable = host.batchable(p) }
        if (rec.batchable) join(p, rec) else loose.add(p)
      }
    }
    // membership churn: when the part list changed, a chunk holding a member
    // that was not seen this frame or moved elsewhere is rebuilt.
    if (listVersion != lastListVersion) {
      lastListVersion = listVersion
      for (c in chunks.values) {
        if (c.dirty) continue
        var any = false
        for (p in c.parts) {
          val r = p.renderRec as? PartRec
          // This matches a member missing from this frame's list, or one now owned by another
          // chunk.
          if (r == null || r.seen != frame || r.chunk !== c) { any = true; break }
        }
        if (any) c.dirty = true
      }
    }
    // A texture signature change rebuilds chunks that were built with pending textures.
    val texEpoch = host.loadSignature()
    // The squared radius is compared against the squared XZ gap, which avoids a sqrt per chunk.
    val shR2 = shadowR * shadowR
    val toBuild = ArrayList<Chunk>()
    val it = chunks.values.iterator()
    while (it.hasNext()) {
      val c = it.next()
      // A chunk with no members and no buffers is dropped from the map.
      if (c.parts.isEmpty() && !c.built) { it.remove(); continue }
      if (c.built && c.pendingTex && c.texEpoch != texEpoch) c.dirty = true
      val d = c.distTo(cam); c.dist = d
      // cull: range per tier and frustum, OR within shadowR of the shadow focus (XZ plane).
      var need = d <= tierRange(c.maxTier, detail) && fr.box(c.x0, c.y0, c.z0, c.x1, c.y1, c.z1)
      // The shadow test ignores Y and the frustum, so chunks beside the view still draw when they
      // are near the shadow focus.
      if (!need && shadowAt != null) {
        val dx = max(max(c.x0 - shadowAt.x, 0f), shadowAt.x - c.x1)
        val dz = max(max(c.z0 - shadowAt.z, 0f), shadowAt.z - c.z1)
        need = dx * dx + dz * dz < shR2
      }
      if (need) c.lastInRange = frame
      else if (c.built && frame - c.lastInRange > UNLOAD_FRAMES) { free(c); c.dirty = true }
      // A dirty chunk out of range is not queued, so its build waits until it is needed.
      if (c.dirty || !c.built) { if (need) toBuild.add(c) } else if (need) visible.add(c)
    }
    // budgeted rebuilds, nearest first. When the budget runs out, the members
    // of the unbuilt chunks are drawn loose this frame.
    if (toBuild.isNotEmpty()) {
      toBuild.sortBy { it.dist }
      val deadline = System.nanoTime() + budgetNs
      // The first chunk builds even if the deadline has already passed, so every frame makes
      // progress.
      var first = true
      for (c in toBuild) {
        // Members of a skipped chunk are drawn loose only if they still point to it and were seen
        // this frame.
        if (!first && System.nanoTime() >= deadline) {
          for (p in c.parts) {
            val r = (p.renderRec as? PartRec) ?: continue
            if (r.chunk === c && r.seen == frame) loose.add(p)
          }
          continue
        }
        first = false
        build(c, frame, texEpoch)
        if (c.built) visible.add(c)
        // A build that dropped every member leaves an empty chunk, which is removed at once.
        if (c.parts.isEmpty()) chunks.remove(c.key)
      }
    }
    // hard memory cap: evict the least-recently-in-range built chunks.
    if (totalBytes > maxBytes) {
      // Only built chunks not in range this frame are candidates, oldest lastInRange first.
      // Eviction stops once under the cap, and chunks in range this frame are never evicted, so
      // the total may stay above maxBytes.
      val idle = chunks.values.filter { it.built && it.lastInRange != frame }
        .sortedBy { it.lastInRange }
      for (c in idle) { if (totalBytes > maxBytes) { free(c); c.dirty = true } else break }
    }
  }

  /**
   * The radius is half of the size's magnitude, which bounds the part under any rotation. The key
   * comes from the centre alone, so a part may extend past its cell and the AABB grows to cover
   * it.
   */
  private fun join(p: Instance, rec: PartRec) {
    val cf = PartData.cframe(p); val e = PartData.size(p)
    val r = e.magnitude * 0.5f
    val key = keyOf(cf.x, cf.y, cf.z)
    val c = chunks.getOrPut(key) { Chunk(key) }
    c.parts.add(p); c.grow(cf.x, cf.y, cf.z, r)
    c.maxTier = max(c.maxTier, tierOf(r))
    c.dirty = true; rec.chunk = c
  }

  private fun free(c: Chunk) {
    // All of the chunk's VBO names are deleted in one call.
    if (c.batches.isNotEmpty()) GLES20.glDeleteBuffers(c.batches.size, IntArray(c.batches.size) { c.batches[it].vbo }, 0)
    // dirty is left to the caller; update sets it after each free.
    totalBytes -= c.bytes; c.bytes = 0; c.batches = emptyList(); c.built = false
  }

  /**
   * (Re)build one chunk's VBOs. Prunes stale and duplicate members, recomputes
   * the AABB, splits the specs by (tier, kind, texture) and packs each group
   * into one VBO. A part without specs (or whose spec throws) goes loose.
   */
  private fun build(c: Chunk, frame: Int, texEpoch: Int) {
    // (1) identity-dedup + staleness prune
    val keep = ArrayList<Instance>(c.parts.size)
    // Uses an identity set, so equal but distinct instances are all kept.
    val seen = Collections.newSetFromMap(IdentityHashMap<Instance, Boolean>())
    for (p in c.parts) {
      val r = (p.renderRec as? PartRec)?.takeIf { it.chunk === c } ?: continue
      if (!seen.add(p)) continue // duplicate reference to the same part
      // A member that is missing from this frame's list is released, so a later join can place it
      // again.
      if (r.seen != frame) { r.chunk = null; continue } // not in the list this frame
      keep.add(p)
    }
    c.parts = keep
    // Frees the old buffers first, so totalBytes loses the old size before c.bytes is counted
    // again below.
    free(c)
    // recompute AABB + tier from survivors
    c.x0 = Float.MAX_VALUE; c.y0 = Float.MAX_VALUE; c.z0 = Float.MAX_VALUE
    c.x1 = -Float.MAX_VALUE; c.y1 = -Float.MAX_VALUE; c.z1 = -Float.MAX_VALUE
    c.maxTier = 0
    // (2) group survivors by (tier, kind, tex) — a part may yield several specs.
    val groups = LinkedHashMap<GroupKey, Group>()
    val stillIn = ArrayList<Instance>(c.parts.size)
    var anyPending = false
    for (p in c.parts) {
      val specs = try {
        host.spec(p)
      } catch (e: Exception) {
        null // a throwing spec only sends this part loose
      }
      // Every survivor passed the PartRec check above, so this cast holds.
      val rec = p.renderRec as PartRec
      // A part with no specs is recorded as known and not batchable, so update keeps it loose
      // until its version changes.
      if (specs == null || specs.isEmpty()) { rec.chunk = null; rec.batchable = false; rec.known = true; loose.add(p); continue }
      stillIn.add(p)
      val r = PartData.size(p).magnitude * 0.5f
      val pc = PartData.cframe(p); c.grow(pc.x, pc.y, pc.z, r)
      val tier = tierOf(r); c.maxTier = max(c.maxTier, tier)
      for (spec in specs) {
        if (spec.pending) anyPending = true
        val gk = GroupKey(tier, spec.kind, spec.tex)
        val g = groups.getOrPut(gk) { Group(tier, spec.kind, spec.tex) }
        // Vertices are counted as mesh.size / stride, with any trailing partial vertex dropped.
        g.specs.add(spec); g.verts += spec.mesh.size / spec.stride
      }
    }
    c.parts = stillIn
    // (3) pack + upload ONE VBO per group.
    val built = ArrayList<Batch>(groups.size)
    for (g in groups.values) {
      if (g.verts == 0) continue
      // grow the persistent scratch if this group can't fit (10 ints/vertex).
      val need = g.verts * 10
      // Grows by at least double. Example: a size of 92160 with a need of 100000 becomes 184320.
      // Sizing at 10 ints per vertex also covers 7-int mesh vertices.
      if (scratch.size < need) scratch = IntArray(max(need, scratch.size * 2))
      var o = 0
      for (spec in g.specs) o = if (g.kind == 3) packMesh(spec, scratch, o) else pack(spec, scratch, o)
      // upload through the retained direct buffer
      val bytes = o * 4
      var dbuf = direct
      if (dbuf == null || dbuf.capacity() < bytes) {
        // The direct buffer at least doubles its old capacity, in native order.
        dbuf = ByteBuffer.allocateDirect(max(bytes, (direct?.capacity() ?: 0) * 2)).order(ByteOrder.nativeOrder())
        direct = dbuf
      }
      // The IntBuffer view writes the words in native order, matching the layout packBytes chose.
      dbuf.clear(); dbuf.asIntBuffer().put(scratch, 0, o)
      dbuf.position(0); dbuf.limit(bytes)
      val ids = IntArray(1); GLES20.glGenBuffers(1, ids, 0)
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytes, dbuf, GLES20.GL_STATIC_DRAW)
      // The vertex count is the number of packed ints divided by the group's stride.
      built.add(Batch(ids[0], o / (if (g.kind == 3) MESH_STRIDE_INTS else STRIDE_INTS), g.tier, g.kind, g.tex, bytes))
      c.bytes += bytes
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    totalBytes += c.bytes
    c.batches = built
    // Setting lastInRange to this frame keeps the chunk out of this frame's eviction.
    c.built = true; c.dirty = false; c.texEpoch = texEpoch; c.pendingTex = anyPending; c.lastInRange = frame
  }

  /** Pack four bytes into one word in native byte order (byte0 first in memory). */
  private fun packBytes(b0: Int, b1: Int, b2: Int, b3: Int): Int =
    if (little) (b0 and 0xff) or ((b1 and 0xff) shl 8) or ((b2 and 0xff) shl 16) or ((b3 and 0xff) shl 24)
    else ((b0 and 0xff) shl 24) or ((b1 and 0xff) shl 16) or ((b2 and 0xff) shl 8) or (b3 and 0xff)

  /** Signed byte: [-1,1] → [-127,127], rounded half away from zero. */
  private fun toSignedByte(v: Float): Int {
    val q = v.coerceIn(-1f, 1f) * 127f
    // Example: 0.5 gives 63.5, which rounds to 64, and -0.5 gives -64.
    return if (q >= 0f) (q + 0.5f).toInt() else (q - 0.5f).toInt()
  }
  /** Unsigned byte: [0,1] → [0,255], rounded. */
  private fun toUnsignedByte(v: Float): Int = ((v.coerceIn(0f, 1f) * 255f) + 0.5f).toInt()

  /**
   * Pack one spec's triangles as 10-int vertices: world position (3 floats),
   * UV (2 floats), normal + surface byte, color, material, tangent, bitangent.
   */
  private fun pack(s: BatchSpec, out: IntArray, start: Int): Int {
    var o = start
    val cf = s.cf; val sx = s.scale.x; val sy = s.scale.y; val sz = s.scale.z
    // Normals use the inverse scale. A zero scale axis gives 0 instead of dividing by zero.
    val ix = if (sx != 0f) 1f / sx else 0f; val iy = if (sy != 0f) 1f / sy else 0f; val iz = if (sz != 0f) 1f / sz else 0f
    // The fourth byte is 255 for emissive specs and 0 otherwise.
    val col = packBytes(toUnsignedByte(s.r), toUnsignedByte(s.g), toUnsignedByte(s.b), if (s.emissive) 255 else 0)
    val m = s.mat
    // Each material value is scaled, rounded and clamped to one byte.
    val matI = packBytes(m[0].toInt().coerceIn(0, 255),
      (m[1] * 1000f + 0.5f).toInt().coerceIn(0, 255),
      (m[2] * 50f + 0.5f).toInt().coerceIn(0, 255),
      (m[3] * 120f + 0.5f).toInt().coerceIn(0, 255))
    // Triangles are read as three consecutive vertices. Each vertex holds a position at offsets 0
    // to 2 and a normal at 3 to 5.
    val mesh = s.mesh; val st = s.stride; val tris = mesh.size / (st * 3)
    for (t in 0 until tris) {
      val b = t * 3 * st
      // dominant axis of the summed local face normal picks the UV/tangent frame
      val anx = abs(mesh[b + 3] + mesh[b + st + 3] + mesh[b + 2 * st + 3])
      val any = abs(mesh[b + 4] + mesh[b + st + 4] + mesh[b + 2 * st + 4])
      val anz = abs(mesh[b + 5] + mesh[b + st + 5] + mesh[b + 2 * st + 5])
      // A Y-dominant face is a Y face; otherwise an X-dominant face sets zStory; anything else is
      // a Z face. Ties do not count as dominance.
      val yFace = any > anx && any > anz
      val zStory = !yFace && anx > anz // x-dominant face
      // The tangent is the local X axis for Y and Z faces and the local Z axis for X faces. It is
      // scaled, rotated into world space and normalized.
      val tlx = if (yFace || !zStory) 1f else 0f
      val tlz = if (yFace || !zStory) 0f else 1f
      val tx = cf.r00 * tlx * sx + cf.r02 * tlz * sz
      val ty = cf.r10 * tlx * sx + cf.r12 * tlz * sz
      val tz = cf.r20 * tlx * sx + cf.r22 * tlz * sz
      // The clamp keeps a zero-length vector from dividing by zero.
      val tl = sqrt(tx * tx + ty * ty + tz * tz).coerceAtLeast(1e-9f)
      val tangX = tx / tl; val tangY = ty / tl; val tangZ = tz / tl
      // bitangent: local Z axis for Y faces, local Y axis otherwise
      val bx = if (yFace) cf.r02 else cf.r01
      val by = if (yFace) cf.r12 else cf.r11
      val bz = if (yFace) cf.r22 else cf.r21
      val bl = sqrt(bx * bx + by * by + bz * bz).coerceAtLeast(1e-9f)
      val bitX = bx / bl; val bitY = by / bl; val bitZ = bz / bl
      val tanI = packBytes(toSignedByte(tangX), toSignedByte(tangY), toSignedByte(tangZ), 0)
      val bitI = packBytes(toSignedByte(bitX), toSignedByte(bitY), toSignedByte(bitZ), 0)
      // surface byte for cubes: surfA on the positive side of the face axis, surfB on the negative
      var surf = 0
      if (s.cube) {
        val sA = s.surfA; val sB = s.surfB
        val ln = if (yFace) mesh[b + 4] else if (zStory) mesh[b + 3] else mesh[b + 5]
        // Both surfA and surfB must be present. The component on the face's axis is taken and
        // clamped to 0 to 127.
        if (sA != null && sB != null) surf = (if (yFace) { if (ln > 0f) sA.y else sB.y }
                  else if (zStory) { if (ln > 0f) sA.x else sB.x }
                  else { if (ln > 0f) sA.z else sB.z }).toInt().coerceIn(0, 127)
      }
      for (v in 0 until 3) {
        val k = b + v * st
        val lx = mesh[k]; val ly = mesh[k + 1]; val lz = mesh[k + 2]
        val px = lx * sx; val py = ly * sy; val pz = lz * sz
        // World position is the rotation times the scaled local point plus the translation, stored
        // as raw float bits.
        out[o] = (cf.r00 * px + cf.r01 * py + cf.r02 * pz + cf.x).toRawBits()
        out[o + 1] = (cf.r10 * px + cf.r11 * py + cf.r12 * pz + cf.y).toRawBits()
        out[o + 2] = (cf.r20 * px + cf.r21 * py + cf.r22 * pz + cf.z).toRawBits()
        // UV from the scaled local position, shifted by half the size
        val ux = px + sx * 0.5f; val uy = py + sy * 0.5f; val uz = pz + sz * 0.5f
        val u = if (yFace) ux else if (zStory) uz else ux
        val w = if (yFace) uz else uy
        out[o + 3] = u.toRawBits(); out[o + 4] = w.toRawBits()
        // normal: inverse-scaled, rotated to world space, normalized
        val nx0 = mesh[k + 3] * ix; val ny0 = mesh[k + 4] * iy; val nz0 = mesh[k + 5] * iz
        val nx = cf.r00 * nx0 + cf.r01 * ny0 + cf.r02 * nz0
        val ny = cf.r10 * nx0 + cf.r11 * ny0 + cf.r12 * nz0
        val nz = cf.r20 * nx0 + cf.r21 * ny0 + cf.r22 * nz0
        val nl = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-9f)
        val nxb = nx / nl; val nyb = ny / nl; val nzb = nz / nl
        out[o + 5] = packBytes(toSignedByte(nxb), toSignedByte(nyb), toSignedByte(nzb), surf)
        // col, matI, tanI and bitI are the same for all three vertices; tanI and bitI are shared
        // per triangle.
        out[o + 6] = col; out[o + 7] = matI; out[o + 8] = tanI; out[o + 9] = bitI
        o += 10
      }
    }
    return o
  }

  /**
   * Pack one mesh spec as 7-int vertices: world position (3 floats), UV
   * (2 floats, only when the stride has them), normal, color. The spec's
   * offset is subtracted before scaling and transforming.
   */
  private fun packMesh(s: BatchSpec, out: IntArray, start: Int): Int {
    var o = start
    val cf = s.cf; val sx = s.scale.x; val sy = s.scale.y; val sz = s.scale.z
    val ix = if (sx != 0f) 1f / sx else 0f; val iy = if (sy != 0f) 1f / sy else 0f; val iz = if (sz != 0f) 1f / sz else 0f
    val col = packBytes(toUnsignedByte(s.r), toUnsignedByte(s.g), toUnsignedByte(s.b), if (s.emissive) 255 else 0)
    val mesh = s.mesh; val st = s.stride
    val ox = s.offset.x; val oy = s.offset.y; val oz = s.offset.z
    var k = 0
    // The loop runs only while a full vertex fits; a trailing partial vertex is skipped.
    while (k + st <= mesh.size) {
      val px = (mesh[k] - ox) * sx; val py = (mesh[k + 1] - oy) * sy; val pz = (mesh[k + 2] - oz) * sz
      out[o] = (cf.r00 * px + cf.r01 * py + cf.r02 * pz + cf.x).toRawBits()
      out[o + 1] = (cf.r10 * px + cf.r11 * py + cf.r12 * pz + cf.y).toRawBits()
      out[o + 2] = (cf.r20 * px + cf.r21 * py + cf.r22 * pz + cf.z).toRawBits()
      // UVs are read from offsets 6 and 7 only when the stride is at least 8; otherwise they are
      // zero.
      out[o + 3] = (if (st >= 8) mesh[k + 6] else 0f).toRawBits()
      out[o + 4] = (if (st >= 8) mesh[k + 7] else 0f).toRawBits()
      val nx0 = mesh[k + 3] * ix; val ny0 = mesh[k + 4] * iy; val nz0 = mesh[k + 5] * iz
      val nx = cf.r00 * nx0 + cf.r01 * ny0 + cf.r02 * nz0
      val ny = cf.r10 * nx0 + cf.r11 * ny0 + cf.r12 * nz0
      val nz = cf.r20 * nx0 + cf.r21 * ny0 + cf.r22 * nz0
      val nl = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-9f)
      out[o + 5] = packBytes(toSignedByte(nx / nl), toSignedByte(ny / nl), toSignedByte(nz / nl), 0)
      out[o + 6] = col
      o += 7
      k += st
    }
    return o
  }

  private data class GroupKey(val tier: Int, val kind: Int, val tex: TexBind?)
  private class Group(val tier: Int, val kind: Int, val tex: TexBind?) {
    var verts = 0; val specs = ArrayList<BatchSpec>()
  }

  companion object {
    const val CELL = 64.0f               // chunk edge in world units
    /**
     * This equals 900 frames.
     */
    const val UNLOAD_FRAMES = 15 * 60    // idle frames before a chunk's VBOs are freed
    const val COOL = 45                  // unchanged frames before a part may join a chunk
    const val MESH_STRIDE_INTS = 7       // mesh-layout vertex (kind 3)
    /**
     * The byte strides are the int strides times 4.
     */
    const val MESH_STRIDE_BYTES = 28
    const val STRIDE_INTS = 10           // part vertex
    const val STRIDE_BYTES = 40
  }
}
