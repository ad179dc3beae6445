/*
 * GL textures for the viewport, made from bitmaps the loaders already decoded: MaterialTextures'
 * photo maps (as TexBinds), AssetFetcher images by asset id and ImageLoader bitmaps for http
 * urls. A texture is uploaded once per key (the content string, or the material bitmap), with its
 * sides scaled to powers of two so it can repeat and mipmap. Every call runs on the GL thread;
 * forget drops all ids when the context that owned them is gone.
 */
package com.obrirel.mobilestudiotest.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.obrirel.mobilestudiotest.core.Settings
import com.obrirel.mobilestudiotest.net.AssetFetcher
import com.obrirel.mobilestudiotest.net.ImageLoader

class GlTextures {
    private val ids = HashMap<Any, Int>()

    /** GL texture for [bmp] under [key], uploaded on the first call for the key. */
    fun of(key: Any, bmp: Bitmap): Int = ids.getOrPut(key) { upload(bmp) }

    /**
     * Texture of an image content string (rbxassetid / id url through AssetFetcher, http urls
     * through ImageLoader), or 0 while it loads or when it has none.
     */
    fun image(content: String?): Int {
        if (content.isNullOrBlank()) return 0
        ids[content]?.let { return it }
        val id = AssetFetcher.idOf(content)
        val bmp = if (id != null) AssetFetcher.image(id) else ImageLoader.get(content)
        return if (bmp == null) 0 else of(content, bmp)
    }

    /** Whether [content] names an image that may still arrive. */
    fun imagePending(content: String?): Boolean {
        val id = AssetFetcher.idOf(content) ?: return ImageLoader.keyFor(content) != null
        return !AssetFetcher.imageFailed(id)
    }

    /** Colour and normal maps of a material, or null when it has none (yet). */
    fun material(material: Int): TexBind? {
        val t = MaterialTextures.get(material, Settings.modernMaterials) ?: return null
        return TexBind(t.color?.let { of(it, it) } ?: 0, t.normal?.let { of(it, it) } ?: 0, t.studsPerTile)
    }

    /** The context is gone, and its textures with it. */
    fun forget() = ids.clear()

    private fun upload(src: Bitmap): Int {
        val id = IntArray(1); GLES20.glGenTextures(1, id, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0])
        val w = pot(src.width); val h = pot(src.height)
        val bmp = if (w == src.width && h == src.height) src else Bitmap.createScaledBitmap(src, w, h, true)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        if (bmp !== src) bmp.recycle()
        return id[0]
    }

    companion object {
        /** Nearest power of two at or above [n], at most 1024. */
        fun pot(n: Int): Int { var p = 1; while (p < n && p < 1024) p = p shl 1; return p }
    }
}
