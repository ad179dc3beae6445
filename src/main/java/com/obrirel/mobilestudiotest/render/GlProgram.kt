/*
 * The viewport's two shader programs and the small class that compiles and links one. PART reads
 * StaticBatches' 40-byte part vertices (world space, material maps tiled by the vertex UV in
 * studs); MESH reads its 28-byte mesh vertices and, through a model matrix, every float array the
 * loose draw path hands it (positions with normals and/or UVs), with an optional image texture.
 * Both light with the place's Lighting (ambient plus one sun) and scale alpha by uAlpha; a vertex
 * colour alpha of 1 marks emissive (unlit) geometry. Attribute indices are bound before linking,
 * so the draw code uses the A_* constants directly.
 */
package com.obrirel.mobilestudiotest.render

import android.opengl.GLES20
import com.obrirel.mobilestudiotest.core.OutputLog

/** A linked GL program with cached uniform locations. Build it on the GL thread. */
class GlProgram(vs: String, fs: String) {
    val id: Int = GLES20.glCreateProgram()
    private val uniforms = HashMap<String, Int>()

    init {
        GLES20.glAttachShader(id, shader(GLES20.GL_VERTEX_SHADER, vs))
        GLES20.glAttachShader(id, shader(GLES20.GL_FRAGMENT_SHADER, fs))
        ATTRIBUTES.forEachIndexed { i, a -> GLES20.glBindAttribLocation(id, i, a) }
        GLES20.glLinkProgram(id)
        val ok = IntArray(1); GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) OutputLog.error("Viewport shader link: ${GLES20.glGetProgramInfoLog(id)}")
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
        val ok = IntArray(1); GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) OutputLog.error("Viewport shader: ${GLES20.glGetShaderInfoLog(s)}")
        return s
    }

    /** Location of uniform [name], looked up once. */
    fun u(name: String): Int = uniforms.getOrPut(name) { GLES20.glGetUniformLocation(id, name) }

    companion object {
        /** Attribute names in index order; A_* are their indices. */
        private val ATTRIBUTES = listOf("aPos", "aUv", "aNormal", "aColor", "aTangent", "aBitangent")
        const val A_POS = 0
        const val A_UV = 1
        const val A_NORMAL = 2
        const val A_COLOR = 3
        const val A_TANGENT = 4
        const val A_BITANGENT = 5

        // Shared lighting: ambient plus a sun; emissive (colour alpha 1) skips it.
        private const val LIGHT = """
uniform vec3 uLightDir; uniform vec3 uSun; uniform vec3 uAmbient; uniform float uAlpha;
vec3 shade(vec3 c, vec3 n, float emissive) {
  vec3 lit = c * (uAmbient + uSun * max(dot(n, uLightDir), 0.0));
  return mix(lit, c, emissive);
}
"""
        private const val PRECISION = """
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
"""

        /** Part layout: world-space position, stud UV, normal, colour+emissive, tangent frame. */
        const val PART_VS = """
uniform mat4 uVP;
attribute vec3 aPos; attribute vec2 aUv; attribute vec4 aNormal; attribute vec4 aColor;
attribute vec3 aTangent; attribute vec3 aBitangent;
varying vec2 vUv; varying vec3 vN; varying vec3 vT; varying vec3 vB; varying vec4 vColor;
void main() {
  vUv = aUv; vN = aNormal.xyz; vT = aTangent; vB = aBitangent; vColor = aColor;
  gl_Position = uVP * vec4(aPos, 1.0);
}
"""
        const val PART_FS = PRECISION + LIGHT + """
uniform sampler2D uColorMap; uniform sampler2D uNormalMap;
uniform float uHasColor; uniform float uHasNormal; uniform float uTexScale;
varying vec2 vUv; varying vec3 vN; varying vec3 vT; varying vec3 vB; varying vec4 vColor;
void main() {
  vec2 t = vUv / uTexScale;
  vec3 n = normalize(vN);
  if (uHasNormal > 0.5) {
    vec3 m = texture2D(uNormalMap, t).xyz * 2.0 - 1.0;
    n = normalize(normalize(vT) * m.x + normalize(vB) * m.y + n * m.z);
  }
  vec3 c = vColor.rgb;
  if (uHasColor > 0.5) c *= texture2D(uColorMap, t).rgb * 1.3;
  gl_FragColor = vec4(shade(c, n, vColor.a), uAlpha);
}
"""

        /** Mesh layout (and loose geometry): model matrix, normal matrix, UV transform, texture. */
        const val MESH_VS = """
uniform mat4 uVP; uniform mat4 uModel; uniform mat3 uNormalMat; uniform vec4 uUv;
attribute vec3 aPos; attribute vec2 aUv; attribute vec3 aNormal; attribute vec4 aColor;
varying vec2 vUv; varying vec3 vN; varying vec4 vColor;
void main() {
  vUv = aUv * uUv.xy + uUv.zw; vN = uNormalMat * aNormal; vColor = aColor;
  gl_Position = uVP * uModel * vec4(aPos, 1.0);
}
"""
        const val MESH_FS = PRECISION + LIGHT + """
uniform sampler2D uTex; uniform float uHasTex;
varying vec2 vUv; varying vec3 vN; varying vec4 vColor;
void main() {
  vec4 t = uHasTex > 0.5 ? texture2D(uTex, vUv) : vec4(1.0);
  float a = t.a * uAlpha;
  if (a < 0.01) discard;
  gl_FragColor = vec4(shade(vColor.rgb * t.rgb, normalize(vN), vColor.a), a);
}
"""
    }
}
