package com.obrirel.mobilestudiotest.render

/** Handle to vertex data uploaded to a GL vertex buffer object; [cpu]
 *  optionally keeps a CPU-side copy of the vertices. */
class Mesh(val vbo: Int,
           val count: Int,
           val mode: Int,
           val stride: Int = 6,
           val cpu: FloatArray? = null)
