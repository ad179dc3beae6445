/*
 * The Meshes shapes one GL context uses, built together in onSurfaceCreated: the part solids
 * (whose CPU arrays feed BatchSpecs), the textured quads and the selection box outline.
 */
package com.obrirel.mobilestudiotest.render

class Primitives {
    val cube = Meshes.cube()
    val wedge = Meshes.wedge()
    val cornerWedge = Meshes.cornerWedge()
    val sphere = Meshes.sphere()
    val cylinder = Meshes.cylinder()
    val head = Meshes.head()
    /** Face decal strip of a classic head. */
    val headFace = Meshes.headFace()
    /** Unit quad in the XY plane facing +Z, UV (0,0) at its top left. */
    val quad = Meshes.quad()
    val boxLines = Meshes.boxLines()
}
