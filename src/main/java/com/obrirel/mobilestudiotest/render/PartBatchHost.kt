/*
 * Tells StaticBatches (and the viewport's loose draw path) what each part looks like: its
 * BatchSpecs from the Meshes solids, MeshLoader meshes (MeshParts and FileMesh SpecialMeshes),
 * SolidModeling results and UnionMeshes data, with the material's photo maps or the mesh's image
 * texture. Geometry or textures still loading give a box or an untextured spec marked pending, so
 * the chunk is rebuilt once loadSignature, the sum of the loaders' epochs, moves. Transparent parts
 * and the playing character's parts are never batched: they are drawn loose.
 */
package com.obrirel.mobilestudiotest.render

import com.obrirel.mobilestudiotest.core.SolidModeling
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.ImageLoader

class PartBatchHost(private val studio: Studio, private val textures: GlTextures) : StaticBatches.Host {
    /** Shapes of the current GL context; set in onSurfaceCreated before the first update. */
    lateinit var prims: Primitives

    override fun batchable(p: Instance): Boolean {
        if (PartData.transparency(p) > 0f) return false
        val ch = studio.play?.character
        return ch == null || !p.isDescendantOf(ch)
    }

    override fun loadSignature(): Int =
        MaterialTextures.epoch + MeshLoader.epoch + UnionMeshes.epoch + AssetFetcher.imageEpoch + ImageLoader.epoch

    override fun spec(p: Instance): List<BatchSpec> {
        val cf = PartData.cframe(p); val size = PartData.size(p)
        val c = PartData.color(p); val glow = PartData.material(p) == NEON
        if (p.className == "MeshPart") {
            val id = AssetFetcher.idOf(PartData.meshContent(p)) ?: return box(p, false)
            val m = MeshLoader.get(id) ?: return box(p, !MeshLoader.isBad(id))
            val scale = Vector3(fit(size.x, m.size(0)), fit(size.y, m.size(1)), fit(size.z, m.size(2)))
            return listOf(mesh(m.verts, cf, scale, c, glow, PartData.textureContent(p),
                Vector3(m.center(0), m.center(1), m.center(2))))
        }
        if (SolidModeling.isOperation(p)) {
            val r = SolidModeling.result(p)
            if (r != null) {
                val scale = SolidModeling.scaleOf(p, r)
                return r.tris.map { (attr, tris) -> mesh(tris, cf, scale, r.styles.getOrNull(attr)?.color ?: c, glow, null) }
            }
            if (!UnionMeshes.isStored(p)) return box(p, false)
            val u = UnionMeshes.get(p) ?: return box(p, true)
            val scale = Vector3(fit(size.x, u.size.x), fit(size.y, u.size.y), fit(size.z, u.size.z))
            val own = p["UsePartColor"] == true
            return u.groups.map { (argb, verts) ->
                mesh(verts, cf, scale, if (own) c else Color3.fromArgb(argb), glow, null, u.center)
            }
        }
        val special = p.children.firstOrNull { it.className == "SpecialMesh" }
        val meshType = (special?.get("MeshType") as? EnumValue)?.value
        if (special != null && meshType == FILE_MESH) {
            val id = AssetFetcher.idOf(PartData.meshContent(special)) ?: return box(p, false)
            val m = MeshLoader.get(id) ?: return box(p, !MeshLoader.isBad(id))
            return listOf(mesh(m.verts, cf, meshScale(special), c, glow, PartData.textureContent(special)))
        }
        // Balls and classic heads are as wide as the part's smallest side.
        val d = minOf(size.x, size.y, size.z)
        if (special != null && meshType == HEAD) return listOf(part(p, prims.head, cf, Vector3(d, d, d) * meshScale(special), false))
        return when (PartData.shape(p)) {
            0 -> listOf(part(p, prims.sphere, cf, Vector3(d, d, d), false))
            // The cylinder runs along X with the smaller of Y and Z as its diameter.
            2 -> minOf(size.y, size.z).let { w -> listOf(part(p, prims.cylinder, cf, Vector3(size.x, w, w), false)) }
            3 -> listOf(part(p, prims.wedge, cf, size, false))
            4 -> listOf(part(p, prims.cornerWedge, cf, size, false))
            else -> listOf(part(p, prims.cube, cf, size, true))
        }
    }

    /** A plain box for [p]; [pending] when its real geometry may still arrive. */
    private fun box(p: Instance, pending: Boolean): List<BatchSpec> =
        listOf(part(p, prims.cube, PartData.cframe(p), PartData.size(p), true, pending))

    /** A part-layout spec over a Meshes solid, with the part's material maps. */
    private fun part(p: Instance, shape: Mesh, cf: CFrame, scale: Vector3, cube: Boolean, pending: Boolean = false): BatchSpec {
        val c = PartData.color(p); val mat = PartData.material(p)
        val tex = textures.material(mat)
        return BatchSpec(shape.cpu!!, cube, cf, scale, c.r, c.g, c.b, mat == NEON, NO_MATERIAL, null, null, 0,
            tex, pending || (tex == null && MaterialTextures.hasTexture(mat)))
    }

    /** A mesh-layout spec (8 floats a vertex); an image texture shows in white, pending while it loads. */
    private fun mesh(verts: FloatArray, cf: CFrame, scale: Vector3, c: Color3, glow: Boolean, texture: String?,
                     offset: Vector3 = Vector3.ZERO): BatchSpec {
        val tex = textures.image(texture)
        val col = if (tex != 0) WHITE else c
        return BatchSpec(verts, false, cf, scale, col.r, col.g, col.b, glow, NO_MATERIAL, null, null, 3,
            if (tex != 0) TexBind(tex, 0, 1f) else null, tex == 0 && texture != null && textures.imagePending(texture),
            8, offset)
    }

    private fun meshScale(special: Instance) = special["Scale"] as? Vector3 ?: Vector3.ONE

    /** Target over source extent on one axis, 1 where the source is flat. */
    private fun fit(a: Float, b: Float) = if (b > 1e-5f) a / b else 1f

    companion object {
        const val NEON = 288
        const val HEAD = 0
        const val FILE_MESH = 5
        /** The shaders take no per-vertex material values. */
        private val NO_MATERIAL = FloatArray(4)
        private val WHITE = Color3(1f, 1f, 1f)
    }
}
