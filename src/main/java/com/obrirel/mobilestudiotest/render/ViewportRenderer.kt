/*
 * The viewport's GL renderer and the editor's frame loop. Each frame it steps the studio
 * (studio.frame), then under studio.lock points studio.view at the camera, lets StaticBatches
 * take the render parts and draws: the visible batches, the loose parts (opaque ones grouped by
 * mesh and colour), decals and textures, SurfaceGuis (rendered by a private GuiOverlay into
 * bitmaps), clothing on R6 limbs, constraints and beams, transparent parts back to front, then
 * adornments, the selection boxes and the current tool's handles; the FPS last when
 * Settings.showFps is on. During play the parts the session hides in first person are skipped.
 * Every GL object belongs to the context of the last onSurfaceCreated, which starts afresh.
 */
package com.obrirel.mobilestudiotest.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.core.Studio
import com.obrirel.mobilestudiotest.engine.Geometry
import com.obrirel.mobilestudiotest.model.BrickColorV
import com.obrirel.mobilestudiotest.model.CFrame
import com.obrirel.mobilestudiotest.model.Color3
import com.obrirel.mobilestudiotest.model.ColorSequence
import com.obrirel.mobilestudiotest.model.DataModel
import com.obrirel.mobilestudiotest.model.EnumValue
import com.obrirel.mobilestudiotest.model.Instance
import com.obrirel.mobilestudiotest.model.NumberSequence
import com.obrirel.mobilestudiotest.model.PartData
import com.obrirel.mobilestudiotest.model.Vector2
import com.obrirel.mobilestudiotest.model.Vector3
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_BITANGENT
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_COLOR
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_NORMAL
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_POS
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_TANGENT
import com.obrirel.mobilestudiotest.render.GlProgram.Companion.A_UV
import com.obrirel.mobilestudiotest.ui.GuiOverlay
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.WeakHashMap
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class ViewportRenderer(ctx: Context, private val studio: Studio) : GLSurfaceView.Renderer {

    /** One spec of a loose part to draw, with the keys the draw order sorts by. */
    class Loose(val spec: BatchSpec, val alpha: Float, val dist: Float) {
        /** Names the vertex array (an array has one stride): draws with equal keys may share it. */
        val meshKey = System.identityHashCode(spec.mesh)
        /** Packed RGB, with the emissive flag above it. */
        val rgb = (if (spec.emissive) 1 shl 24 else 0) or (byte(spec.r) shl 16) or (byte(spec.g) shl 8) or byte(spec.b)
        private fun byte(v: Float) = (v.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
    }

    private val textures = GlTextures()
    private val host = PartBatchHost(studio, textures)
    /** The place's static batches; their buffers belong to the current context. */
    val batches = StaticBatches(host)
    private val frustum = Frustum()
    /** Draws SurfaceGuis into bitmaps; the activity's own overlay keeps the screen GUIs. */
    private val surfaceOverlay = GuiOverlay(ctx, studio)
    private val density = ctx.resources.displayMetrics.density

    private lateinit var prims: Primitives
    private lateinit var partProgram: GlProgram
    private lateinit var meshProgram: GlProgram
    private var width = 1
    private var height = 1
    private var frame = 0
    private var lastNs = 0L
    /** The model the batches were built for; another one (play started or stopped, place opened) resets them. */
    private var model: DataModel? = null
    /** Settings.modernMaterials when the batches were built: the batches hold that set's textures. */
    private var modern = Settings.modernMaterials

    // This frame's lighting, from the place's Lighting.
    private val lightDir = FloatArray(3)
    private val sun = FloatArray(3)
    private val ambient = FloatArray(3)
    private val sky = FloatArray(3)

    private val modelM = FloatArray(16)
    private val normalM = FloatArray(9)
    /** Direct copies of the float arrays loose parts draw from; weak, so they go with their arrays. */
    private val buffers = WeakHashMap<FloatArray, FloatBuffer>()
    private var lineBuf = ByteBuffer.allocateDirect(64 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** A SurfaceGui's bitmap and texture; [frame] is the last frame it was drawn. */
    private class SurfaceTex(val bmp: Bitmap, val tex: Int, var frame: Int)
    private val surfaces = HashMap<Instance, SurfaceTex>()

    private var fpsFrames = 0
    private var fpsSince = 0L
    private var fps = 0
    private var fpsShown = -1
    private var fpsTex = 0
    private val fpsBmp = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888)

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context: the old one's buffers and textures are gone with it.
        textures.forget(); surfaces.clear(); fpsTex = 0; fpsShown = -1
        batches.reset(false)
        prims = Primitives(); host.prims = prims
        partProgram = GlProgram(GlProgram.PART_VS, GlProgram.PART_FS)
        meshProgram = GlProgram(GlProgram.MESH_VS, GlProgram.MESH_FS)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glPolygonOffset(-1f, -2f)
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        width = w; height = h
        GLES20.glViewport(0, 0, w, h)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = System.nanoTime()
        val dt = if (lastNs == 0L) 1f / 60f else ((now - lastNs) / 1e9f).coerceAtMost(0.25f)
        lastNs = now; frame++
        synchronized(studio.lock) {
            studio.frame(dt)
            val cam = studio.camera
            studio.view.update(cam.pos, cam.pos + cam.forward, cam.fov, width, height)
            frustum.set(studio.view.vp)
            if (studio.model !== model || Settings.modernMaterials != modern) {
                model = studio.model; modern = Settings.modernMaterials; batches.reset(true)
            }
            batches.update(studio.renderParts(), studio.renderListVersion, frame, cam.pos, frustum, detail(),
                null, 0f, BUILD_BUDGET_NS, (32L + 16L * Settings.graphicsQuality) shl 20)
            light()
            GLES20.glClearColor(sky[0], sky[1], sky[2], 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            drawBatches()
            begin(meshProgram, studio.view.vp)
            val transparent = drawLoose()
            GLES20.glEnable(GLES20.GL_BLEND); GLES20.glDepthMask(false)
            GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL)
            drawDecals(); drawSurfaceGuis(); drawClothing()
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
            drawConstraints()
            drawLooseList(transparent)
            drawAdornments()
            for (p in studio.selectedParts()) outline(PartData.cframe(p), PartData.size(p), SELECTION)
            drawHandles()
            GLES20.glDepthMask(true); GLES20.glDisable(GLES20.GL_BLEND)
        }
        countFps(now)
        if (Settings.showFps) drawFps()
    }

    /** Batch draw distance: Settings.renderDistance in studs (a tier-1 range), or by quality when "Automatic". */
    private fun detail(): Float = Settings.renderDistance.toFloatOrNull()?.let { it / 5f } ?: (40f * Settings.graphicsQuality)

    /**
     * Sun and sky from Lighting.ClockTime: the sun rises at 6:00, stands highest at 12:00 and sets
     * at 18:00; at night a dimmer light falls from the mirrored position. Brightness scales the
     * sun, and Ambient and OutdoorAmbient make the ambient term.
     */
    private fun light() {
        val l = studio.model.findService("Lighting")
        val clock = (l?.get("ClockTime") as? Number)?.toFloat() ?: 14f
        val bright = (l?.get("Brightness") as? Number)?.toFloat() ?: 2f
        val amb = l?.get("Ambient") as? Color3 ?: Color3(0.27f, 0.27f, 0.27f)
        val out = l?.get("OutdoorAmbient") as? Color3 ?: Color3(0.5f, 0.5f, 0.5f)
        val a = (clock - 6f) / 12f * Math.PI.toFloat()
        val day = sin(a).coerceIn(0f, 1f)
        val d = Vector3(-cos(a), abs(sin(a)), 0.4f).unit
        lightDir[0] = d.x; lightDir[1] = d.y; lightDir[2] = d.z
        val k = bright * 0.3f * (0.3f + 0.7f * day)
        sun.fill(k)
        ambient[0] = amb.r * 0.5f + out.r * 0.6f; ambient[1] = amb.g * 0.5f + out.g * 0.6f; ambient[2] = amb.b * 0.5f + out.b * 0.6f
        sky[0] = 0.04f + 0.51f * day; sky[1] = 0.05f + 0.67f * day; sky[2] = 0.10f + 0.82f * day
    }

    /** Uses [p] with the view-projection [vp], the lighting, full alpha and (MESH) no model, UV transform or texture. */
    private fun begin(p: GlProgram, vp: FloatArray) {
        GLES20.glUseProgram(p.id)
        GLES20.glUniformMatrix4fv(p.u("uVP"), 1, false, vp, 0)
        GLES20.glUniform3fv(p.u("uLightDir"), 1, lightDir, 0)
        GLES20.glUniform3fv(p.u("uSun"), 1, sun, 0)
        GLES20.glUniform3fv(p.u("uAmbient"), 1, ambient, 0)
        GLES20.glUniform1f(p.u("uAlpha"), 1f)
        if (p === meshProgram) {
            GLES20.glUniform1i(p.u("uTex"), 0)
            uv(1f, 1f, 0f, 0f); tex(0, false)
            model(Vector3.ZERO, Vector3.X, Vector3.Y, Vector3.Z)
        } else {
            GLES20.glUniform1i(p.u("uColorMap"), 0); GLES20.glUniform1i(p.u("uNormalMap"), 1)
            GLES20.glUniform1f(p.u("uTexScale"), 1f)
        }
    }

    // ---- static batches ------------------------------------------------------------------

    private fun drawBatches() {
        for (pass in 0..1) {
            begin(if (pass == 0) partProgram else meshProgram, studio.view.vp)
            if (pass == 1) { GLES20.glDisableVertexAttribArray(A_TANGENT); GLES20.glDisableVertexAttribArray(A_BITANGENT) }
            for (c in batches.visible) for (b in c.batches) {
                if ((b.kind == 3) != (pass == 1)) continue
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, b.vbo)
                val s = b.strideBytes
                attrib(A_POS, 3, GLES20.GL_FLOAT, false, s, 0)
                attrib(A_UV, 2, GLES20.GL_FLOAT, false, s, 12)
                attrib(A_NORMAL, 3, GLES20.GL_BYTE, true, s, 20)
                attrib(A_COLOR, 4, GLES20.GL_UNSIGNED_BYTE, true, s, 24)
                if (pass == 0) {
                    attrib(A_TANGENT, 3, GLES20.GL_BYTE, true, s, 32)
                    attrib(A_BITANGENT, 3, GLES20.GL_BYTE, true, s, 36)
                    materialMaps(b.tex)
                } else tex(b.tex?.color ?: 0, true)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, b.count)
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private fun attrib(a: Int, size: Int, type: Int, norm: Boolean, stride: Int, offset: Int) {
        GLES20.glEnableVertexAttribArray(a)
        GLES20.glVertexAttribPointer(a, size, type, norm, stride, offset)
    }

    /** Binds a part batch's colour map to unit 0 and normal map to unit 1. */
    private fun materialMaps(t: TexBind?) {
        val p = partProgram
        GLES20.glUniform1f(p.u("uHasColor"), if (t != null && t.color != 0) 1f else 0f)
        GLES20.glUniform1f(p.u("uHasNormal"), if (t != null && t.normal != 0) 1f else 0f)
        if (t == null) return
        GLES20.glUniform1f(p.u("uTexScale"), t.scale)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1); bindTex(t.normal, true)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); bindTex(t.color, true)
    }

    // ---- the MESH program's per-draw state ----------------------------------------------

    /**
     * Points the attributes at float vertices of [stride] floats: the position, then a normal
     * (stride 6 and up) and a UV (at 3 for stride 5, at 6 from stride 8). [buf] holds them, or the
     * bound VBO when null. Missing normals read [n]; the colour is set per draw with [color].
     */
    private fun floats(stride: Int, buf: FloatBuffer?, n: Vector3 = Vector3.Z) {
        val b = stride * 4
        floatAttrib(A_POS, 3, b, 0, buf)
        if (stride >= 6) floatAttrib(A_NORMAL, 3, b, 3, buf)
        else { GLES20.glDisableVertexAttribArray(A_NORMAL); GLES20.glVertexAttrib3f(A_NORMAL, n.x, n.y, n.z) }
        when {
            stride >= 8 -> floatAttrib(A_UV, 2, b, 6, buf)
            stride == 5 -> floatAttrib(A_UV, 2, b, 3, buf)
            else -> { GLES20.glDisableVertexAttribArray(A_UV); GLES20.glVertexAttrib2f(A_UV, 0f, 0f) }
        }
        GLES20.glDisableVertexAttribArray(A_COLOR)
    }

    private fun floatAttrib(a: Int, size: Int, strideBytes: Int, at: Int, buf: FloatBuffer?) {
        GLES20.glEnableVertexAttribArray(a)
        if (buf == null) GLES20.glVertexAttribPointer(a, size, GLES20.GL_FLOAT, false, strideBytes, at * 4)
        else { buf.position(at); GLES20.glVertexAttribPointer(a, size, GLES20.GL_FLOAT, false, strideBytes, buf) }
    }

    /** Binds a Meshes VBO for the next draws. */
    private fun use(m: Mesh, n: Vector3 = Vector3.Z) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m.vbo); floats(m.stride, null, n)
    }

    private fun color(r: Float, g: Float, b: Float, emissive: Boolean) =
        GLES20.glVertexAttrib4f(A_COLOR, r, g, b, if (emissive) 1f else 0f)

    private fun alpha(a: Float) = GLES20.glUniform1f(meshProgram.u("uAlpha"), a)

    private fun uv(su: Float, sv: Float, ou: Float, ov: Float) = GLES20.glUniform4f(meshProgram.u("uUv"), su, sv, ou, ov)

    /** Binds texture [id] to unit 0 for the MESH program, or turns texturing off for 0. */
    private fun tex(id: Int, repeat: Boolean) {
        GLES20.glUniform1f(meshProgram.u("uHasTex"), if (id != 0) 1f else 0f)
        if (id != 0) bindTex(id, repeat)
    }

    private fun bindTex(id: Int, repeat: Boolean) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        val wrap = if (repeat) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)
    }

    /**
     * Sets uModel to the frame with origin [o] and (orthogonal) columns [x], [y], [z], and
     * uNormalMat to its inverse transpose, each column divided by its squared length.
     */
    private fun model(o: Vector3, x: Vector3, y: Vector3, z: Vector3) {
        val m = modelM
        m[0] = x.x; m[1] = x.y; m[2] = x.z; m[3] = 0f
        m[4] = y.x; m[5] = y.y; m[6] = y.z; m[7] = 0f
        m[8] = z.x; m[9] = z.y; m[10] = z.z; m[11] = 0f
        m[12] = o.x; m[13] = o.y; m[14] = o.z; m[15] = 1f
        var i = 0
        for (c in arrayOf(x, y, z)) {
            val l2 = c.dot(c); val k = if (l2 > 1e-12f) 1f / l2 else 0f
            normalM[i++] = c.x * k; normalM[i++] = c.y * k; normalM[i++] = c.z * k
        }
        GLES20.glUniformMatrix4fv(meshProgram.u("uModel"), 1, false, m, 0)
        GLES20.glUniformMatrix3fv(meshProgram.u("uNormalMat"), 1, false, normalM, 0)
    }

    /** Model matrix of a part frame scaled by [s] around the mesh point [offset]. */
    private fun model(cf: CFrame, s: Vector3, offset: Vector3 = Vector3.ZERO) =
        model(cf * -(offset * s), cf.rightVector * s.x, cf.upVector * s.y, cf.backVector * s.z)

    private fun buffer(a: FloatArray): FloatBuffer = buffers.getOrPut(a) {
        ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(a).apply { position(0) }
    }

    // ---- loose parts ---------------------------------------------------------------------

    private fun hidden(p: Instance) = studio.play?.hiddenInFirstPerson(p) == true

    /** Draws the opaque loose parts; returns the transparent ones, farthest first. */
    private fun drawLoose(): List<Loose> {
        val eye = studio.camera.pos
        val opaque = ArrayList<Loose>(); val clear = ArrayList<Loose>()
        for (p in batches.loose) {
            val a = 1f - PartData.transparency(p)
            if (a <= 0.01f || hidden(p)) continue
            val cf = PartData.cframe(p)
            if (!frustum.sphere(cf.x, cf.y, cf.z, PartData.size(p).magnitude / 2f)) continue
            val dist = (cf.position - eye).magnitude
            for (s in host.spec(p)) (if (a < 1f) clear else opaque) += Loose(s, a, dist)
        }
        opaque.sortWith(NameKeyComparator().thenComparing(PartColorComparator()))
        drawLooseList(opaque)
        clear.sortWith(DistanceDescendingComparator())
        return clear
    }

    /** Draws loose specs in order, setting the vertex array and colour only when they change. */
    private fun drawLooseList(list: List<Loose>) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        var mesh: FloatArray? = null; var rgb = -1
        for (d in list) {
            val s = d.spec
            if (s.mesh !== mesh) { mesh = s.mesh; floats(s.stride, buffer(s.mesh)); rgb = -1 }
            if (d.rgb != rgb) { rgb = d.rgb; color(s.r, s.g, s.b, s.emissive) }
            model(s.cf, s.scale, s.offset)
            tex(if (s.kind == 3) s.tex?.color ?: 0 else 0, true)
            alpha(d.alpha)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, s.mesh.size / s.stride)
        }
        alpha(1f); tex(0, false)
    }

    // ---- things drawn on part faces -----------------------------------------------------

    /** Size of face [face] (a NormalId) of a part of [size], across and up as seen from outside. */
    private fun faceSize(size: Vector3, face: Int): Vector2 =
        Vector2(abs(size.dot(RIGHTS[face])), abs(size.dot(UPS[face])))

    /**
     * Draws texture [tex] on face [face] of [part] as a quad just off the face, image up along
     * the face's up; the current uv() transform applies.
     */
    private fun faceQuad(part: Instance, face: Int, tex: Int, tint: Color3, a: Float, repeat: Boolean, emissive: Boolean = false) {
        val cf = PartData.cframe(part); val size = PartData.size(part)
        val n = NORMALS[face]; val fs = faceSize(size, face)
        val depth = abs(size.dot(n)) / 2f + 0.01f
        model(cf * (n * depth), cf.vectorToWorld(RIGHTS[face]) * fs.x, cf.vectorToWorld(UPS[face]) * fs.y, cf.vectorToWorld(n))
        color(tint.r, tint.g, tint.b, emissive); alpha(a); tex(tex, repeat)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, prims.quad.count)
    }

    private fun faceOf(i: Instance) = ((i["Face"] as? EnumValue)?.value ?: 5).coerceIn(0, 5)

    private fun num(v: Any?, default: Float) = (v as? Number)?.toFloat() ?: default

    /** Decals stretch over their face (a classic head's front takes the face strip); Textures tile in studs. */
    private fun drawDecals() {
        for (d in studio.renderDecals()) {
            val part = d.parent ?: continue
            if (hidden(part)) continue
            val tex = textures.image(d["Texture"]?.toString())
            if (tex == 0) continue
            val tint = d["Color3"] as? Color3 ?: WHITE
            val a = (1f - num(d["Transparency"], 0f)) * (1f - PartData.transparency(part))
            val face = faceOf(d)
            val special = part.children.firstOrNull { it.className == "SpecialMesh" }
            if (d.className == "Decal" && face == 5 && (special?.get("MeshType") as? EnumValue)?.value == PartBatchHost.HEAD) {
                val s = PartData.size(part); val w = minOf(s.x, s.y, s.z)
                use(prims.headFace, -Vector3.Z); uv(1f, 1f, 0f, 0f)
                model(PartData.cframe(part), Vector3(w, w, w) * (special["Scale"] as? Vector3 ?: Vector3.ONE))
                color(tint.r, tint.g, tint.b, false); alpha(a); tex(tex, false)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, prims.headFace.count)
                continue
            }
            use(prims.quad)
            if (d.className == "Texture") {
                val fs = faceSize(PartData.size(part), face)
                val su = num(d["StudsPerTileU"], 2f).coerceAtLeast(0.01f); val sv = num(d["StudsPerTileV"], 2f).coerceAtLeast(0.01f)
                uv(fs.x / su, fs.y / sv, num(d["OffsetStudsU"], 0f) / su, num(d["OffsetStudsV"], 0f) / sv)
            } else uv(1f, 1f, 0f, 0f)
            faceQuad(part, face, tex, tint, a, d.className == "Texture")
        }
        uv(1f, 1f, 0f, 0f)
    }

    /**
     * Each enabled SurfaceGui on a part is rendered into a bitmap (its canvas: the face at
     * PixelsPerStud, or CanvasSize) and shown on its face, unlit. Textures of guis not drawn this
     * frame are deleted.
     */
    private fun drawSurfaceGuis() {
        use(prims.quad)
        for (g in studio.renderSurfaceGuis()) {
            if (g["Enabled"] == false) continue
            val part = ((g["Adornee"] as? Instance) ?: g.parent)?.takeIf { it.isA("BasePart") } ?: continue
            if (hidden(part)) continue
            val face = faceOf(g)
            val canvas = if ((g["SizingMode"] as? EnumValue)?.value == 1)
                faceSize(PartData.size(part), face) * num(g["PixelsPerStud"], 50f)
            else g["CanvasSize"] as? Vector2 ?: Vector2(800f, 600f)
            if (canvas.x < 1f || canvas.y < 1f) continue
            val w = GlTextures.pot(minOf(canvas.x, 512f).toInt()); val h = GlTextures.pot(minOf(canvas.y, 512f).toInt())
            var st = surfaces[g]
            if (st != null && (st.bmp.width != w || st.bmp.height != h)) { GLES20.glDeleteTextures(1, intArrayOf(st.tex), 0); st = null }
            val fresh = st == null
            if (st == null) {
                val ids = IntArray(1); GLES20.glGenTextures(1, ids, 0)
                st = SurfaceTex(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), ids[0], frame)
                surfaces[g] = st
            }
            st.frame = frame
            surfaceOverlay.renderSurface(g, canvas.x, canvas.y, st.bmp)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, st.tex)
            if (fresh) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, st.bmp, 0)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            } else GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, st.bmp)
            faceQuad(part, face, st.tex, WHITE, 1f, false, emissive = true)
        }
        val it = surfaces.values.iterator()
        while (it.hasNext()) { val st = it.next(); if (st.frame != frame) { GLES20.glDeleteTextures(1, intArrayOf(st.tex), 0); it.remove() } }
    }

    /** Shirts and pants on R6 limbs by the classic 585×559 template, in layer order; a ShirtGraphic on the torso front. */
    private fun drawClothing() {
        use(prims.quad)
        for (c in studio.renderClothing().sortedWith(ClothingOrderComparator())) {
            val body = c.parent ?: continue
            val template = when (c.className) { "Shirt" -> c["ShirtTemplate"]; "Pants" -> c["PantsTemplate"]; else -> c["Graphic"] }
            val tex = textures.image(template?.toString())
            if (tex == 0) continue
            val tint = c["Color3"] as? Color3 ?: WHITE
            val limbs = when (c.className) { "Shirt" -> SHIRT; "Pants" -> PANTS; else -> emptyList() }
            if (c.className == "ShirtGraphic") body.findFirstChild("Torso")?.takeIf { it.isA("BasePart") && !hidden(it) }?.let {
                uv(1f, 1f, 0f, 0f); faceQuad(it, 5, tex, tint, 1f - PartData.transparency(it), false)
            }
            for ((name, rects) in limbs) {
                val part = body.findFirstChild(name)?.takeIf { it.isA("BasePart") && !hidden(it) } ?: continue
                for (face in 0..5) {
                    val r = face * 4
                    uv(rects[r + 2] / TEMPLATE_W, rects[r + 3] / TEMPLATE_H, rects[r] / TEMPLATE_W, rects[r + 1] / TEMPLATE_H)
                    faceQuad(part, face, tex, tint, 1f - PartData.transparency(part), false)
                }
            }
        }
        uv(1f, 1f, 0f, 0f)
    }

    // ---- constraints, beams, adornments, selection and handles ---------------------------

    /** World position of an Attachment: its CFrame in its parent part's frame. */
    private fun attachmentPos(v: Any?): Vector3? {
        val a = v as? Instance ?: return null
        val local = (a["CFrame"] as? CFrame)?.position ?: Vector3.ZERO
        val p = a.parent
        return if (p != null && p.isA("BasePart")) PartData.cframe(p) * local else local
    }

    /** Visible rope, rod and spring constraints as lines between their attachments; beams as camera-facing strips. */
    private fun drawConstraints() {
        for (k in studio.renderConstraints()) {
            val a = attachmentPos(k["Attachment0"]) ?: continue
            val b = attachmentPos(k["Attachment1"]) ?: continue
            if (k.className == "Beam") { beam(k, a, b); continue }
            if (k["Visible"] == false) continue
            val c = (k["Color"] as? BrickColorV)?.color ?: k["Color"] as? Color3 ?: WHITE
            line(a, b, c.r, c.g, c.b)
        }
    }

    /** A beam as one quad of its mean width, turned to the camera; colour and transparency from the sequences' first keys. */
    private fun beam(k: Instance, a: Vector3, b: Vector3) {
        if (k["Enabled"] == false) return
        val dir = b - a
        val side = dir.cross(studio.camera.pos - (a + b) / 2f).unit
        if (side == Vector3.ZERO) return
        val w = (num(k["Width0"], 1f) + num(k["Width1"], 1f)) / 2f
        val c = (k["Color"] as? ColorSequence)?.keys?.firstOrNull()?.color ?: WHITE
        val t = (k["Transparency"] as? NumberSequence)?.keys?.firstOrNull()?.value ?: 0f
        use(prims.quad); uv(1f, 1f, 0f, 0f)
        model((a + b) / 2f, dir, side * w, side.cross(dir).unit)
        color(c.r, c.g, c.b, true); alpha(1f - t); tex(textures.image(k["Texture"]?.toString()), true)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, prims.quad.count)
        alpha(1f); tex(0, false)
    }

    /** An unlit line from [a] to [b]. */
    private fun line(a: Vector3, b: Vector3, r: Float, g: Float, bl: Float) {
        lineBuf.clear(); lineBuf.put(a.x).put(a.y).put(a.z).put(b.x).put(b.y).put(b.z).position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        floats(3, lineBuf, Vector3.Y)
        model(Vector3.ZERO, Vector3.X, Vector3.Y, Vector3.Z)
        color(r, g, bl, true); alpha(1f); tex(0, false)
        GLES20.glLineWidth(2f)
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2)
    }

    /** Box edges of a part frame [cf] and [size]. */
    private fun outline(cf: CFrame, size: Vector3, c: Color3) {
        use(prims.boxLines, Vector3.Y); model(cf, size)
        color(c.r, c.g, c.b, true); alpha(1f); tex(0, false)
        GLES20.glLineWidth(2f)
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, prims.boxLines.count)
    }

    /** A solid Meshes shape in part frame [cf] scaled by [size]. */
    private fun solid(m: Mesh, cf: CFrame, size: Vector3, c: Color3, a: Float, emissive: Boolean) {
        use(m); model(cf, size)
        color(c.r, c.g, c.b, emissive); alpha(a); tex(0, false)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m.count)
        alpha(1f)
    }

    /** A handle: a line from [base] to [tip] and a ball of radius [r] there. */
    private fun arrow(base: Vector3, tip: Vector3, r: Float, c: Color3) {
        line(base, tip, c.r, c.g, c.b)
        solid(prims.sphere, CFrame.at(tip), Vector3(r * 2f, r * 2f, r * 2f), c, 1f, true)
    }

    /** The parts an adornment shows on: its part, or the parts in its model. */
    private fun adorned(i: Instance): List<Instance> =
        if (i.isA("BasePart")) listOf(i) else i.descendants().filter { it.isA("BasePart") }

    private fun drawAdornments() {
        for (a in studio.renderAdornments()) {
            if (AdornHandles.isHandles(a)) {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST)
                for (t in AdornHandles.tips(a, studio.view)) arrow(t.base, t.tip, t.radius, t.color)
                GLES20.glEnable(GLES20.GL_DEPTH_TEST)
                continue
            }
            val target = (a["Adornee"] as? Instance) ?: (if (a.className == "Highlight") a.parent else null) ?: continue
            if (a["Visible"] == false || a["Enabled"] == false) continue
            val c = a["Color3"] as? Color3 ?: SELECTION
            when (a.className) {
                "SelectionBox" -> if (target.isA("BasePart")) outline(PartData.cframe(target), PartData.size(target), c)
                    else Geometry.boundsOf(adorned(target))?.let { (lo, hi) -> outline(CFrame.at((lo + hi) / 2f), hi - lo, c) }
                "Highlight" -> for (p in adorned(target)) {
                    val cf = PartData.cframe(p); val s = PartData.size(p)
                    solid(prims.cube, cf, s, a["FillColor"] as? Color3 ?: WHITE, 1f - num(a["FillTransparency"], 0.5f), true)
                    outline(cf, s, a["OutlineColor"] as? Color3 ?: WHITE)
                }
                "BoxHandleAdornment" -> if (target.isA("BasePart")) {
                    if (a["AlwaysOnTop"] == true) GLES20.glDisable(GLES20.GL_DEPTH_TEST)
                    solid(prims.cube, PartData.cframe(target) * (a["CFrame"] as? CFrame ?: CFrame.IDENTITY),
                        a["Size"] as? Vector3 ?: Vector3.ONE, c, 1f - num(a["Transparency"], 0f), false)
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST)
                }
                "SelectionSphere" -> if (target.isA("BasePart")) {
                    val d = PartData.size(target).magnitude
                    solid(prims.sphere, PartData.cframe(target), Vector3(d, d, d), c, (1f - num(a["Transparency"], 0f)) * 0.35f, true)
                }
            }
        }
    }

    /** The current tool's handles, drawn over everything. */
    private fun drawHandles() {
        val hs = Handles.compute(studio) ?: return
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        for (h in hs.handles) Handles.color(h.index).let { arrow(h.base, h.tip, h.radius, Color3(it[0], it[1], it[2])) }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    // ---- FPS -----------------------------------------------------------------------------

    private fun countFps(now: Long) {
        fpsFrames++
        if (fpsSince == 0L) fpsSince = now
        if (now - fpsSince >= 500_000_000L) { fps = Math.round(fpsFrames * 1e9f / (now - fpsSince)); fpsFrames = 0; fpsSince = now }
    }

    /** The frame rate in the top left corner, redrawn into its texture when it changes. */
    private fun drawFps() {
        if (fps != fpsShown || fpsTex == 0) {
            fpsShown = fps
            fpsBmp.eraseColor(Color.argb(140, 0, 0, 0))
            Canvas(fpsBmp).drawText("$fps FPS", 8f, 24f, FPS_PAINT)
            if (fpsTex == 0) {
                val ids = IntArray(1); GLES20.glGenTextures(1, ids, 0); fpsTex = ids[0]
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fpsTex)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            } else GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fpsTex)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, fpsBmp, 0)
        }
        val ortho = FloatArray(16)
        Matrix.orthoM(ortho, 0, 0f, width.toFloat(), height.toFloat(), 0f, -1f, 1f)
        begin(meshProgram, ortho)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST); GLES20.glEnable(GLES20.GL_BLEND)
        val w = 64f * density; val h = 16f * density
        use(prims.quad)
        model(Vector3(w / 2f + 4f * density, h / 2f + 4f * density, 0f), Vector3(w, 0f, 0f), Vector3(0f, -h, 0f), Vector3.Z)
        color(1f, 1f, 1f, true); tex(fpsTex, false)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, prims.quad.count)
        GLES20.glDisable(GLES20.GL_BLEND); GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    companion object {
        /** Wall-clock time StaticBatches may spend building chunks in one frame. */
        const val BUILD_BUDGET_NS = 3_000_000L
        private val WHITE = Color3(1f, 1f, 1f)
        private val SELECTION = Color3.fromRGB(13, 105, 172)
        private val FPS_PAINT = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 22f }

        /** Face normals in NormalId order: Right, Top, Back, Left, Bottom, Front. */
        private val NORMALS = listOf(Vector3.X, Vector3.Y, Vector3.Z, -Vector3.X, -Vector3.Y, -Vector3.Z)
        /** Image up on each face: +Y on the sides; the top's points back and the bottom's front, as the clothing template unfolds. */
        private val UPS = listOf(Vector3.Y, Vector3.Z, Vector3.Y, Vector3.Y, -Vector3.Z, Vector3.Y)
        /** Image right on each face, seen from outside: (-normal) × up. */
        private val RIGHTS = NORMALS.indices.map { (-NORMALS[it]).cross(UPS[it]) }

        private const val TEMPLATE_W = 585f
        private const val TEMPLATE_H = 559f
        // Template rects (x, y, w, h) per face in NormalId order.
        private val TORSO = intArrayOf(165, 74, 64, 128, 231, 8, 128, 64, 427, 74, 128, 128,
            361, 74, 64, 128, 231, 204, 128, 64, 231, 74, 128, 128)
        private val RIGHT_LIMB = intArrayOf(151, 355, 64, 128, 217, 289, 64, 64, 85, 355, 64, 128,
            19, 355, 64, 128, 217, 485, 64, 64, 217, 355, 64, 128)
        private val LEFT_LIMB = intArrayOf(506, 355, 64, 128, 308, 289, 64, 64, 440, 355, 64, 128,
            374, 355, 64, 128, 308, 485, 64, 64, 308, 355, 64, 128)
        private val SHIRT = listOf("Torso" to TORSO, "Right Arm" to RIGHT_LIMB, "Left Arm" to LEFT_LIMB)
        private val PANTS = listOf("Torso" to TORSO, "Right Leg" to RIGHT_LIMB, "Left Leg" to LEFT_LIMB)
    }
}
