/*
 * The 3D viewport: a GLES 2 GLSurfaceView that renders continuously through a ViewportRenderer,
 * whose frames also step the studio. The hosting activity forwards its onPause and onResume; the
 * GL context is kept across a pause where the device allows it.
 */
package com.obrirel.mobilestudiotest.render

import android.content.Context
import android.opengl.GLSurfaceView
import com.obrirel.mobilestudiotest.core.Studio

class Viewport(ctx: Context, studio: Studio) : GLSurfaceView(ctx) {
    /** The frame loop; only the GL thread calls it (a test may drive it as that thread would). */
    val renderer = ViewportRenderer(ctx, studio)

    init {
        setEGLContextClientVersion(2)
        preserveEGLContextOnPause = true
        setRenderer(renderer)
    }
}
